/*
 * Holds a page of customers, and nextCursor is null when built without one.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.Customer

data class CustomersResponse(val customers: List<Customer> = emptyList(), val nextCursor: String? = null)
