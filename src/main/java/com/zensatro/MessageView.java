/*
 * Shows one message in full: a layout inflated into this RelativeLayout supplies the text fields,
 * fixed photo and location images, an audio button and a zoom overlay. setMessage fills the text,
 * removes the thumbnails added for the last message, and then adds photo and video thumbnails,
 * each loaded asynchronously through ZensaTroClient.requestImage and a BitmapConsumer callback.
 * The main photo's bitmap is kept in image so that displayImage can show it enlarged, while a
 * photo thumbnail tap shows that thumbnail's drawable in the same overlay. The play button's icon
 * and enabled state are set from outside through the three audio methods.
 */
package com.zensatro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.data.Message;
import com.zensatro.data.Video;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageView extends RelativeLayout {

  private static final String TAG = "ZensaTro.MessageView";
  private static final boolean DEBUG = false;
  TextView subject;
  TextView sender;
  TextView date;
  TextView body;
  ImageView photoView;
  ImageView locationView;
  ImageView imageZoom;
  LinearLayout attachmentsView;
  /**
   * Only the thumbnails added at run time are listed here, so the next setMessage can remove
   * exactly those and leave the fixed views from the layout in place.
   */
  ArrayList<ImageView> attachments;
  ImageButton playButton;
  View imageOverlay;
  /**
   * This holds the latest main-photo bitmap; it is recycled when a new one arrives and is what
   * displayImage shows.
   */
  Bitmap image;
  private Context context;

  MessageView(Context context) {
    super(context);
    this.attachments = new ArrayList<ImageView>();
    setupLayout(context);
  }

  public MessageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.attachments = new ArrayList<ImageView>();
    setupLayout(context);
  }

  public MessageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.attachments = new ArrayList<ImageView>();
    setupLayout(context);
  }

  private void setupLayout(Context context)
  {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing this as the root attaches the inflated layout to this view, which lets the
    // findViewById calls below find its children.
    inflater.inflate(R.layout.message_view, this);
    this.context = context;

    subject = (TextView) findViewById(R.id.messageSubject);
    sender = (TextView) findViewById(R.id.sender);
    date = (TextView) findViewById(R.id.messageDate);
    body = (TextView) findViewById(R.id.messageBody);
    attachmentsView = (LinearLayout) findViewById(R.id.attachments);
    photoView = (ImageView) findViewById(R.id.photo);
    locationView = (ImageView) findViewById(R.id.location);
    playButton = (ImageButton) findViewById(R.id.audio);
    imageOverlay = findViewById(R.id.image_overlay);
    imageZoom = (ImageView) findViewById(R.id.image_zoom);

    // Appointments are checked only once, when the view is built, not each time a message is set.
    if (!ZensaTroClient.hasAppointments()) {
      View appointment_button = findViewById(R.id.appointment_button);
      appointment_button.setVisibility(View.GONE);
    }
  }

  void setMessage(Message message) {
    // The zoom overlay is closed first so that an image enlarged for the previous message does not
    // stay open.
    imageOverlay.setVisibility(View.GONE);
    subject.setText(message.getSubject());
    String messageSender = message.getSender();
    if (messageSender == null) {
      sender.setVisibility(View.GONE);
    } else {
      sender.setVisibility(View.VISIBLE);
      sender.setText(message.getSender());
    }
    date.setText(message.getDate());
    body.setText(message.getBody());
    // Removing through the iterator avoids a ConcurrentModificationException while each old
    // thumbnail is taken out of both the layout and the list.
    Iterator<ImageView> li = this.attachments.iterator();
    while (li.hasNext()) {
      ImageView imageView = li.next();
      attachmentsView.removeView(imageView);
      li.remove();
    }
    if (message.hasPhoto() || message.hasPhotos() || message.hasLocation() || message.hasAudio() || message.hasVideos()) {
      attachmentsView.setVisibility(View.VISIBLE);
      if (message.hasPhoto()) {
        // A placeholder shape fills the image until the asynchronous load delivers the bitmap.
        photoView.setImageResource(R.drawable.round_rect);
        photoView.setVisibility(View.VISIBLE);
        String photoPath = message.getPhoto();
        String photoURL = ZensaTroClient.getResourceUrl(photoPath);

        ZensaTroClient.requestImage(new ZensaTroClient.BitmapConsumer() {

          public void setBitmap(Bitmap bitmap) {
            // The previous bitmap is recycled before it is replaced, and the new one is kept so
            // displayImage can show it.
            if (image != null) {
              image.recycle();
            }
            image = bitmap;
            photoView.setImageBitmap(bitmap);
          }
        }, photoURL);

      } else {
        photoView.setVisibility(View.GONE);
      }
      if (message.hasPhotos()) {
        String photoPaths[] = message.getPhotos();
        // Thumbnails are 200 by 200 pixels and inserted at index 0, so paths a, b, c end up
        // ordered c, b, a, and video thumbnails added later go in front of them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 200);
        for (String path : photoPaths) {
          ImageView photoAttachment = new ImageView(this.getContext());
          photoAttachment.setScaleType(ImageView.ScaleType.CENTER_CROP);
          photoAttachment.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              // The zoom shows whatever the thumbnail holds at tap time; before its bitmap arrives
              // there is no drawable, so the zoom opens empty.
              ImageView thumbnail = (ImageView) v;
              Drawable drawable = thumbnail.getDrawable();
              imageZoom.setImageDrawable(drawable);
              imageOverlay.setVisibility(View.VISIBLE);
            }
          });
          attachmentsView.addView(photoAttachment, 0, layoutParams);
          attachments.add(photoAttachment);
          String url = ZensaTroClient.getResourceUrl(path);
          ZensaTroClient.requestImage(new PhotoPopper(photoAttachment), url);
        }
      }
      if (message.hasVideos()) {
        Video videos[] = message.getVideos();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 200);
        for (Video video : videos) {
          ImageView videoView = new ImageView(this.getContext());
          videoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          final String videoURL = ZensaTroClient.getResourceUrl(video.getVideoPath());
          videoView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setDataAndType(Uri.parse(videoURL), "video/*");
              MessageView.this.context.startActivity(intent);
            }
          });
          attachmentsView.addView(videoView, 0, layoutParams);
          attachments.add(videoView);
          // Only the thumbnail image is loaded into the tile; the video itself is opened on tap.
          String thumbPath = video.getThumbPath();
          String url = ZensaTroClient.getResourceUrl(thumbPath);
          ZensaTroClient.requestImage(new PhotoPopper(videoView), url);
        }
      }
      if (message.hasLocation()) {
        locationView.setImageResource(R.drawable.round_rect);
        locationView.setVisibility(View.VISIBLE);
        // The location image URL comes straight from the location object rather than through
        // getResourceUrl.
        String locationURL = message.getLocation().getDrawableURL();
        ZensaTroClient.requestImage(new ZensaTroClient.BitmapConsumer() {

          public void setBitmap(Bitmap bitmap) {
            locationView.setImageBitmap(bitmap);
          }
        }, locationURL);

      } else {
        locationView.setVisibility(View.GONE);
      }
      if (message.hasAudio()) {
        // Audio only controls whether the button is visible here; its icon and enabled state are
        // set through the three methods below.
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    } else {
      attachmentsView.setVisibility(View.GONE);
    }
  }

  /**
   * Set the button to the Stop Playing icon.
   */
  public void startPlaying() {
    playButton.setImageResource(R.drawable.stop_button_icon);
  }

  /**
   * Set the button to the Play Audio icon
   */
  public void stopPlaying() {
    playButton.setImageResource(R.drawable.play_button_icon);
  }

  /**
   * Enable or disable the audio play button.
   *
   * @param enable If true, enable the play button.
   */
  public void setPlayingEnabled(boolean enable) {
    playButton.setEnabled(enable);
  }

  public void displayImage() {
    // This shows the main photo's bitmap; if none has arrived yet, the zoom image is cleared.
    this.imageZoom.setImageBitmap(this.image);
    this.imageOverlay.setVisibility(View.VISIBLE);
  }

  public void hideImage() {
    this.imageOverlay.setVisibility(View.GONE);
  }

  /**
   * A shared callback for thumbnails that puts the loaded bitmap into its one target; unlike the
   * main photo, no earlier bitmap is recycled.
   */
  private class PhotoPopper implements ZensaTroClient.BitmapConsumer {
    ImageView target;

    PhotoPopper(ImageView target) {
      this.target = target;
    }

    public void setBitmap(Bitmap bitmap) {
      this.target.setImageBitmap(bitmap);
    }
  }
}
