package com.briverel.bountyboard.data.net
