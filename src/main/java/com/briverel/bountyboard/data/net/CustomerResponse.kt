/*
 * Wraps one Customer, which defaults to one built with no arguments.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.Customer

data class CustomerResponse(val customer: Customer = Customer())
