/*
 * Contract for a table model: its create SQL and index statements.
 */
package com.zenrilor.messaging.database.model

interface DatabaseTable {

    val createStatement: String

    val indexStatements: Array<String>

}
