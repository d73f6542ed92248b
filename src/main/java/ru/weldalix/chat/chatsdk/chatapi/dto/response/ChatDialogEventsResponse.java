/*
 * A page of dialog events together with the accounts and files those events name. The fields have
 * no setters or initializers and are filled only by deserialization, so any of them is null when
 * the JSON omits it. Each getter returns the stored collection itself.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response;

import java.util.List;
import java.util.Map;

import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;

/**
 * Events, oldest first, with the accounts and files that they name, keyed by id.
 */
public class ChatDialogEventsResponse {
    private List<ChatDialogEvent> events;
    private Map<Long, ChatAccount> accountMap;
    private Map<Long, ChatFile> attachmentsMap;

    public List<ChatDialogEvent> getEvents() {
        return events;
    }

    public Map<Long, ChatAccount> getAccountMap() {
        return accountMap;
    }

    public Map<Long, ChatFile> getAttachmentsMap() {
        return attachmentsMap;
    }
}
