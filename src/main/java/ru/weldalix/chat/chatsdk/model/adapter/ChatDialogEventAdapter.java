/*
 * Turns chat dialog events from the service into the SDK's chat event model. adapt goes through
 * every event of a response, picks a model class in getChatEvent by event type, and drops events
 * that yield null. It resolves accounts and attachments through the response's id-keyed maps.
 * adaptSubmittedMessage handles a single event without those maps and without the type switch.
 * Both then copy the same metadata onto the result: conversation, showcase, id, and read and
 * deliver timestamps. adaptChatEvent is the shared fallback that chooses among message subclasses
 * by which optional fields the event carries.
 */
package ru.weldalix.chat.chatsdk.model.adapter;

import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatKeyValueEntry;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatLocation;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatEventAgentHandling;
import ru.weldalix.chat.chatsdk.model.event.ChatEventAssign;
import ru.weldalix.chat.chatsdk.model.event.ChatEventRating;
import ru.weldalix.chat.chatsdk.model.event.ChatEventResolve;
import ru.weldalix.chat.chatsdk.model.event.ChatEventRouting;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithDetails;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithImage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationRequest;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithLocationResponse;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithTooltip;
import ru.weldalix.chat.chatsdk.model.event.ChatRecord;
import ru.weldalix.chat.chatsdk.model.event.ChatSystemEvent;

public class ChatDialogEventAdapter {

    /**
     * Skips the type switch of getChatEvent and always goes through adaptChatEvent, so the class
     * of the result depends only on the fields present. It is marked as not history and, unlike
     * the response path, gets no account or user-generated uid. The event must carry a text view,
     * because adaptChatEvent reads its fields without a null check.
     */
    public static ChatEvent adaptSubmittedMessage(ChatDialogEvent chatDialogEvent) {
        ChatEvent adaptedEvent = adaptChatEvent(chatDialogEvent);
        if (adaptedEvent != null) {
            adaptedEvent.setConversationId(chatDialogEvent.getConversationId());
            adaptedEvent.setShowcaseId(chatDialogEvent.getShowcaseId());
            adaptedEvent.setHistory(false);
            adaptedEvent.setId(chatDialogEvent.getId());
            adaptedEvent.setReadTimestamp(chatDialogEvent.getReadTimestamp());
            adaptedEvent.setDeliverTimestamp(chatDialogEvent.getDeliverTimestamp());
            adaptedEvent.setReply(chatDialogEvent.getReply());
        }
        return adaptedEvent;
    }

    /** Разборка событий из ответа от сервиса */
    public static List<ChatEvent> adapt(ChatDialogEventsResponse response, boolean isHistory, boolean allowShowRecordMessage) {
        // The maps are read once per response and shared by every event's lookup of its account
        // and attachments.
        Map<Long, ChatAccount> accountMap = response.getAccountMap();
        Map<Long, ChatFile> attachmentsMap = response.getAttachmentsMap();
        // Event order is kept. Events whose type has no case in getChatEvent, and selection events
        // without a text view, map to null and are removed here.
        return Stream.of(response.getEvents())
            .map(ev -> getChatEvent(ev, accountMap, attachmentsMap, isHistory))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Builds the model for one event and then stamps the common metadata on it. Returns null for
     * any type the switch does not list, and adapt filters those out.
     */
    private static ChatEvent getChatEvent(ChatDialogEvent ev,
                                          Map<Long, ChatAccount> accountMap,
                                          Map<Long, ChatFile> attachmentsMap,
                                          boolean isHistory) {
        ChatEvent adaptedEvent = null;
        ChatDialogEvent.EventTextView textView = ev.getTextView();
        // text stays null when the event has no text view, so the system, assign, routing and
        // agent handling constructors receive null rather than the lookup failing.
        String text = textView != null ? textView.getText(): null;
        switch (ev.getType()) {
            case SYSTEM:
            case CHAT_SYSTEM:
                adaptedEvent = new ChatSystemEvent(ev.getCreationTimestamp(), ev.getDirection(), text, ev.getReply());
                break;
            case SELECTION:
                adaptedEvent = adaptChatMessageWithButtons(ev);
                break;
            case ASSIGN:
                adaptedEvent = new ChatEventAssign(ev.getCreationTimestamp(), ev.getDirection(), text, ev.getReply());
                break;
            case TEXT:
                adaptedEvent = adaptChatEvent(ev);
                break;
            case SELECTION_ANSWER:
                adaptedEvent = adaptChatEvent(ev);
                break;
            case ATTACH:
                adaptedEvent = adaptChatMessageWithAttachment(ev, accountMap, attachmentsMap);
                break;
            case ROUTING:
                adaptedEvent = new ChatEventRouting(ev.getCreationTimestamp(), ev.getDirection(), text, ev.getReply());
                break;
            case AGENT_HANDLING:
                adaptedEvent = new ChatEventAgentHandling(ev.getCreationTimestamp(), ev.getDirection(), text, ev.getReply());
                break;
            case RATE_RESPONSE:
                adaptedEvent = adaptChatEventRating(ev);
                break;
            case INPUT_REQUEST:
                adaptedEvent = adaptInputRequest(ev, accountMap, attachmentsMap);
                break;
            case RESOLVE:
                adaptedEvent = new ChatEventResolve(ev.getCreationTimestamp(), ev.getDirection(), ev.getReply());
                break;
            // A voice message with missing or empty text is built as a record from the attachment
            // map, while one with text goes to adaptChatEvent. For example, text "" gives a
            // ChatRecord, and text "hi" with no other optional fields gives a ChatMessage.
            case VOICE_MESSAGE:
                if (text == null || text.isEmpty()) {
                    adaptedEvent = adaptChatVoiceMessage(ev, attachmentsMap);
                } else {
                    adaptedEvent = adaptChatEvent(ev);
                }
        }

        // Runs after the switch so the same metadata is set whichever class was chosen.
        if (adaptedEvent != null) {
            // The account is looked up by the event's account id in the response map, and an id
            // not in the map leaves the account null.
            adaptedEvent.setAccount(accountMap.get(ev.getAccountId()));
            adaptedEvent.setConversationId(ev.getConversationId());
            adaptedEvent.setShowcaseId(ev.getShowcaseId());
            adaptedEvent.setHistory(isHistory);
            // The user-generated uid lives on the text view, so it is set only when the view
            // exists.
            if(textView != null) {
                adaptedEvent.setUserGeneratedUid(textView.getUserGeneratedUid());
            }
            adaptedEvent.setId(ev.getId());
            adaptedEvent.setReadTimestamp(ev.getReadTimestamp());
            adaptedEvent.setDeliverTimestamp(ev.getDeliverTimestamp());
        }
        return adaptedEvent;
    }

    /**
     * Starts from a record with no URI, no file and zero duration. It fills file and duration only
     * when the attachment map has an entry for the text view's attach id, and otherwise returns
     * that empty record as is.
     */
    private static ChatRecord adaptChatVoiceMessage(ChatDialogEvent event, Map<Long, ChatFile> attachmentsMap) {
        ChatRecord chatRecord = new ChatRecord(
                event.getCreationTimestamp(), event.getDirection(),
                null, null, 0, event.getReply());

        if (attachmentsMap != null) {
            ChatDialogEvent.EventTextView eventTextView = event.getTextView();
            if (eventTextView != null) {
                ChatFile chatFile = attachmentsMap.get(eventTextView.getAttachId());
                if (chatFile != null) {
                    chatRecord.setSourceFile(chatFile);
                    // The text view's duration is cast to int milliseconds here.
                    chatRecord.setDurationMillis((int) eventTextView.getDuration());
                }
            }
        }

        return chatRecord;
    }

    /**
     * Chooses the message class by the first optional field present, in this order: detailed text,
     * tooltip text, a LOCATION attribute, a location, a file URI with non-zero voice duration, an
     * image file, any other file, and finally a plain message. Only the first match counts, so an
     * event with both details and a tooltip becomes a details message and its tooltip is not kept.
     * The text view must be present, since its getters are called without a check.
     */
    private static ChatEvent adaptChatEvent(ChatDialogEvent ev) {
        ChatDialogEvent.EventTextView textView = ev.getTextView();
        String details = textView.getDetailedText();
        // TextUtils.isEmpty treats both null and "" as absent.
        if (!TextUtils.isEmpty(details)) {
            ChatMessageWithDetails msgWithDetails = new ChatMessageWithDetails(ev.getCreationTimestamp(), ev.getDirection(), ev.getTextView().getText(), ev.getTextView().isHtml(), ev.getReply());
            msgWithDetails.setDetails(details);
            return msgWithDetails;
        } else {
            String tooltipText = textView.getTooltipText();
            if (!TextUtils.isEmpty(tooltipText)) {
                ChatMessageWithTooltip msg = new ChatMessageWithTooltip(ev.getCreationTimestamp(), ev.getDirection(), ev.getTextView().getText(), ev.getTextView().isHtml(), ev.getReply());
                msg.setTooltipText(tooltipText);
                return msg;
            } else {
                ChatKeyValueEntry attribute = ev.getAttribute();
                // The literal is on the left of equals, so a null key simply fails the match.
                if (attribute != null && "LOCATION".equals(attribute.getKey())) {
                    return new ChatMessageWithLocationRequest(ev.getCreationTimestamp(), ev.getDirection(),
                            ev.getTextView().getText(), ev.getTextView().isHtml(), ev.getReply());
                } else {
                    ChatLocation location = ev.getLocation();
                    if (location != null) {
                        ChatMessageWithLocationResponse message = new ChatMessageWithLocationResponse(
                                ev.getCreationTimestamp(),
                                ev.getDirection(),
                                ev.getTextView().getText(),
                                ev.getTextView().isHtml(),
                                ev.getReply());
                        message.setLatitude(location.getLocLatitude());
                        message.setLongitude(location.getLocLongitude());
                        // Location responses built here start in the SENT state.
                        message.setState(ChatMessageWithLocationResponse.State.SENT);
                        return message;
                    } else if (ev.getFileUri() != null && ev.getVoiceMessageDurationMillis() != 0) {
                        // Both the URI and a non-zero duration are needed; a URI with duration 0
                        // falls through to the file checks below.
                        return new ChatRecord(
                                ev.getCreationTimestamp(),
                                ev.getDirection(),
                                ev.getFileUri(),
                                ev.getFile(),
                                ev.getVoiceMessageDurationMillis(),
                                ev.getReply());
                    } else {
                        // Если пришло вложение
                        ChatFile file = ev.getFile();
                        // This file comes from the event itself, not from the response's
                        // attachment map used by the ATTACH path.
                        if (file != null) {
                            if (file.isImage()) {
                                return new ChatMessageWithImage(
                                        ev.getCreationTimestamp(),
                                        ev.getDirection(),
                                        ev.getTextView().getText(),
                                        file,
                                        ev.getTextView().isHtml(),
                                        ev.getReply());
                            } else {
                                return new ChatMessageWithAttachment(
                                        ev.getCreationTimestamp(),
                                        ev.getDirection(),
                                        ev.getTextView().getText(),
                                        file,
                                        ev.getTextView().isHtml(),
                                        ev.getReply());
                            }
                        } else {
                            return new ChatMessage(
                                    ev.getCreationTimestamp(),
                                    ev.getDirection(),
                                    ev.getTextView().getText(),
                                    ev.getTextView().isHtml(),
                                    ev.getReply());
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the LOCATION attribute before anything else, whereas adaptChatEvent checks details
     * and tooltip first. So an input request with a LOCATION attribute is a location request even
     * when it also has details. Everything else is handled by adaptChatEvent.
     */
    private static ChatEvent adaptInputRequest(ChatDialogEvent ev,
                                               Map<Long, ChatAccount> accountMap,
                                               Map<Long, ChatFile> attachmentsMap) {
        ChatKeyValueEntry attribute = ev.getAttribute();
        if (attribute != null && "LOCATION".equals(attribute.getKey())) {
            return new ChatMessageWithLocationRequest(ev.getCreationTimestamp(), ev.getDirection(),
                    ev.getTextView().getText(), ev.getTextView().isHtml(),
                    ev.getReply());
        } else {
            return adaptChatEvent(ev);
        }
    }

    private static ChatMessageWithAttachment adaptChatMessageWithAttachment(ChatDialogEvent ev, Map<Long, ChatAccount> accountMap, Map<Long, ChatFile> attachmentsMap) {
        // Resolves the attachment by the text view's attach id in the response map, so both the
        // map and the text view must be present.
        ChatFile attachment = attachmentsMap.get(ev.getTextView().getAttachId());
        // A missing entry still yields a plain attachment message, with a null file.
        if (attachment != null && attachment.isImage()) {
            return new ChatMessageWithImage(
                    ev.getCreationTimestamp(),
                    ev.getDirection(),
                    ev.getTextView().getText(),
                    attachment,
                    ev.getTextView().isHtml(),
                    ev.getReply());
        } else {
            return new ChatMessageWithAttachment(
                    ev.getCreationTimestamp(),
                    ev.getDirection(),
                    ev.getTextView().getText(),
                    attachment,
                    ev.getTextView().isHtml(),
                    ev.getReply());
        }
    }

    /**
     * Returns null when there is no text view, which drops the event in adapt.
     */
    private static ChatMessageWithButtons adaptChatMessageWithButtons(ChatDialogEvent ev) {
        ChatDialogEvent.EventTextView textView = ev.getTextView();
        if (textView == null) {
            return null;
        }
        List<ru.weldalix.chat.chatsdk.model.event.ChatMessageButton> buttons;
        // Each button is rebuilt from its value, key and URL in that order. A missing button list
        // becomes an empty list, so the message never holds null buttons.
        if (textView.getButtons() != null) {
            buttons = Stream.of(textView.getButtons())
                    .map(b -> new ru.weldalix.chat.chatsdk.model.event.ChatMessageButton(b.getValue(), b.getKey(), b.getUrl()))
                    .collect(Collectors.toList());
        } else {
            buttons = new ArrayList<>();
        }
        return new ChatMessageWithButtons(ev.getCreationTimestamp(), ev.getDirection(), textView.getText(), textView.isHtml(), buttons, ev.getReply());
    }

    /**
     * Reads the rating as an integer from the event text and defaults to 0.
     */
    private static ChatEventRating adaptChatEventRating(ChatDialogEvent ev) {
        ChatDialogEvent.EventTextView textView = ev.getTextView();
        String text = null;

        if (textView != null) {
            text = textView.getText();
        }

        int value = 0;

        // Only text made wholly of digits is parsed: "5" gives 5, while "4.5", "-1", "" or null
        // give 0. A digit string beyond the int range, such as "3000000000", still matches, and
        // parseInt then throws NumberFormatException.
        if (text != null && text.matches("\\d+")) {
            value = Integer.parseInt(text);
        }

        return new ChatEventRating(ev.getCreationTimestamp(), ev.getDirection(), value);
    }
}
