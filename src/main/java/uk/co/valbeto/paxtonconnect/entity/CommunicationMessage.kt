/*
 * Wraps a direction, a command and an optional payload as one message, compared by value: two
 * messages are equal only when all three fields match.
 */
package uk.co.valbeto.paxtonconnect.entity

import uk.co.valbeto.domain.enumeration.MessageDirectionEnum
import uk.co.valbeto.paxtonconnect.enumeration.CommunicationMethodEnum

class CommunicationMessage(val direction: MessageDirectionEnum = MessageDirectionEnum.Invalid,
                           val command:CommunicationMethodEnum = CommunicationMethodEnum.Invalid,
                           val data: Any?) {

    override fun equals(other: Any?): Boolean {

        val message = other as? CommunicationMessage
        return message != null
                && direction == message.direction
                && command == message.command
                && data == message.data
    }

    /**
     * Combines the three field hashes with the multiplier 31 so equal messages hash alike; a null
     * payload contributes 0.
     */
    override fun hashCode(): Int {
        var result = direction.hashCode()
        result = 31 * result + command.hashCode()
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

}
