// Stand-in for Twilio Conversations (not served by any registry): a message kept in an in-process
// conversation, with the index, author and date it got when it was sent.
package com.twilio.conversations;

import java.util.Date;

public class Message {

    public enum UpdateReason { BODY, ATTRIBUTES }

    private final long messageIndex;
    private final String author;
    private final String body;
    private final Date dateCreated;
    private final Participant participant;

    Message(long messageIndex, Participant participant, String body, Date dateCreated) {
        this.messageIndex = messageIndex;
        this.author = participant.getIdentity();
        this.participant = participant;
        this.body = body;
        this.dateCreated = dateCreated;
    }

    public long getMessageIndex() {
        return messageIndex;
    }

    public String getAuthor() {
        return author;
    }

    public String getBody() {
        return body;
    }

    public Date getDateCreatedAsDate() {
        return dateCreated;
    }

    public Participant getParticipant() {
        return participant;
    }
}
