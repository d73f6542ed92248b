package ru.weldalix.chat.chatsdk.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.weldalix.chat.chatsdk.R;

/**
 * The attached file above the input: its name, a thumbnail, the upload progress and a remove
 * button. Subclasses inflate their own layout in init() and fill the same fields.
 */
public class FileUploadView extends FrameLayout {

    protected TextView fileName;
    protected ImageView imageThumb;
    protected ProgressBar progressBar;
    protected View removeAttach;

    private View.OnClickListener removeAttachClickListener;
    private Uri shownUri;

    public FileUploadView(Context context) {
        super(context);
        init();
    }

    public FileUploadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FileUploadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.nchat_file_upload, this, true);
        fileName = findViewById(R.id.attachment_file_name);
        imageThumb = findViewById(R.id.attachment_thumb);
        progressBar = findViewById(R.id.attachment_progress);
        removeAttach = findViewById(R.id.remove_attach);
    }

    /**
     * An image file shows its picture, any other file an icon. The picture is decoded again only
     * when another file is set, since this is called on every change of the input form.
     */
    public void setFile(FileInfo file) {
        fileName.setText(file.getName());
        if (file.getUri().equals(shownUri)) {
            return;
        }
        shownUri = file.getUri();
        String mimeType = file.getMimeType();
        if (mimeType != null && mimeType.startsWith("image/")) {
            imageThumb.setImageURI(shownUri);
        } else {
            imageThumb.setImageResource(android.R.drawable.ic_menu_save);
        }
    }

    public View.OnClickListener getRemoveAttachClickListener() {
        return removeAttachClickListener;
    }

    public void setRemoveAttachClickListener(View.OnClickListener removeAttachClickListener) {
        this.removeAttachClickListener = removeAttachClickListener;
        removeAttach.setOnClickListener(removeAttachClickListener);
    }

    /**
     * While the file uploads, its progress shows in percent and it cannot be removed.
     */
    public void showProgress(int percentage) {
        progressBar.setVisibility(VISIBLE);
        progressBar.setProgress(percentage);
        removeAttach.setVisibility(INVISIBLE);
    }

    public void showError() {
        hideProgress();
    }

    public void showFinished() {
        hideProgress();
    }

    private void hideProgress() {
        progressBar.setVisibility(GONE);
        removeAttach.setVisibility(VISIBLE);
    }
}
