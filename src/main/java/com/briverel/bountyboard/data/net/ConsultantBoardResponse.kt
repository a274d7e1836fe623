/*
 * Holds a consultant's board payload, with customers and tasks that each default to an empty list.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.Customer
import com.briverel.bountyboard.data.model.Task

data class ConsultantBoardResponse(val customers: List<Customer> = emptyList(), val tasks: List<Task> = emptyList())
