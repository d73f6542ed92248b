package ru.weldalix.chat.chatsdk.fragment;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ru.weldalix.chat.chatsdk.controller.ChatController;

/**
 * onChatServiceConnected runs once per view, when the controller is set and onStart has happened,
 * whichever comes second. onResumeWithChatController runs once per resume once a controller exists.
 */
public abstract class BaseChatFragment extends Fragment {

    protected ChatController chatController;

    private boolean isStarted = false;
    private boolean calledOnChatServiceConnected = false;
    private boolean resumedWithChatController = false;

    /**
     * передаёт сервис чата во фрагмент
     */
    public void setChatService(ChatController chatController) {
        this.chatController = chatController;
        if (isStarted && !calledOnChatServiceConnected) {
            onChatServiceConnected();
            calledOnChatServiceConnected = true;
            // The fragment may already have passed onResume without a controller, so the resume
            // hook is tried here too.
            tryResumeWithChatController();
        }
    }

    /**
     * вызывается когда сервис чата стал доступен, т.е. стал не null. Необходимо переопределять
     * в классах-наследниках.
     */
    public abstract void onChatServiceConnected();

    /**
     * вызывается когда фрагмент стал видим на экране И сервис чата доступен.
     * Необходимо переопределять в классах-наследниках (когда необходимы соединения\слушатели относящиеся
     * к состоянию видимости фрагмента)
     */
    public abstract void onResumeWithChatController(@NonNull ChatController chatController);

    public <T extends View> T findViewById(@IdRes int viewId) {
        // getView() is null before the view is created and after it is destroyed.
        return getView().findViewById(viewId);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        if (chatController != null && !calledOnChatServiceConnected) {
            onChatServiceConnected();
            calledOnChatServiceConnected = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tryResumeWithChatController();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the next onResume call the resume hook again.
        resumedWithChatController = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fragment added again (the cached prechat after a user switch) gets a new view, so it
        // connects again on its next start.
        isStarted = false;
        calledOnChatServiceConnected = false;
    }

    private void tryResumeWithChatController() {
        if (resumedWithChatController) {
            return;
        }
        if (chatController == null) {
            return;
        }
        onResumeWithChatController(chatController);
        resumedWithChatController = true;
    }

    /**
     * вызывается, чтобы сбросить в изначальное состояние
     */
    public void resetChatFragment() {
        // resumedWithChatController is left as is. It is cleared only by onPause.
        isStarted = false;
        calledOnChatServiceConnected = false;
    }
}
