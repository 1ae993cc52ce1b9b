/*
 * Serializable record of one message draft: thread id, lock flag, recipients, subject and body,
 * whose strings start empty.
 */
package app.messaging;

import java.io.Serializable;

public final class DraftData implements Serializable {
	private static final long serialVersionUID = -7456857417712465791L;
        public int threadId;
        public boolean locked = false;
        public String recipients = "";
        public String subject = "";
        public String body = "";
    }
