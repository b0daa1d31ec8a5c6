/*
 * A ListView that receives message arrays from the client through setMessages and shows them
 * through a private adapter that reads the same messages array. Each call replaces the array and
 * notifies the adapter, so the rows are rebuilt from the new data. When a delivered array is empty
 * and the list is on screen, a BubbleView set from outside shows either a no-messages or an
 * offline text. Rows reuse recycled views through a ViewHolder kept in each row's tag.
 */
package com.zensatro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensatro.data.Message;
import com.zensatro.widget.BubbleView;

public class MessageListView extends ListView implements ZensaTroClient.MessagesConsumer {

  private static final String TAG = "ZensaTro.ListMessagesView";
  private static final boolean DEBUG = false;
  /**
   * The array starts empty so the adapter reports zero rows before data arrives; setMessages can
   * later store null, which getCount and isEmpty guard against.
   */
  Message[] messages = {};
  LayoutInflater inflater;
  ProgressBar spinner;
  BubbleView bubbleView;
  private MessageAdapter messageAdapter;

  public MessageListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupLayout(context);
  }

  public MessageListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupLayout(context);
  }

  public MessageListView(Context context) {
    super(context);
    setupLayout(context);
  }

  /**
   * All three constructors end here, so the adapter is always attached, whichever one the inflater
   * calls.
   */
  private void setupLayout(Context context)
  {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.spinner = new ProgressBar(context);
    this.spinner.setVisibility(View.VISIBLE);
    this.messageAdapter = new MessageAdapter();
    this.setAdapter(this.messageAdapter);
  }

  @Override
  public void setMessages(Message[] messages) {
    this.spinner.setVisibility(View.INVISIBLE);
    this.messages = messages;
    // The bubble is only shown for a non-null, empty array, a bubble view that has been set and a
    // list that is on screen; a null array shows nothing.
    if ((this.messages != null) && (this.messages.length == 0) && (this.bubbleView != null) && (this.isShown())) {
      if (Application.isOnline()) {
        this.bubbleView.setText(R.string.no_messages);
      } else {
        this.bubbleView.setText(R.string.offline);
      }
      this.bubbleView.show();
    }
    // The notification makes the list read getCount again and rebuild its rows from the new array.
    this.messageAdapter.notifyDataSetChanged();
  }

  public void setBubbleView(BubbleView bubbleView) {
    this.bubbleView = bubbleView;
  }

  /**
   * There is no bounds check, so the position must be valid for the current array; an out-of-range
   * position throws ArrayIndexOutOfBoundsException.
   */
  public Message getMessage(int position) {
    return this.messages[position];
  }

  private class MessageAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      int count = 0;
      if (MessageListView.this.messages != null) {
        count = MessageListView.this.messages.length;
      }
      return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A new row is only inflated when no recycled view is offered; the holder kept in the tag
      // saves repeated findViewById lookups.
      if (convertView == null) {
        convertView = MessageListView.this.inflater.inflate(R.layout.message_list_item, null);
        holder = new ViewHolder();
        holder.subject = (TextView) convertView.findViewById(R.id.messageSubject);
        holder.sender = (TextView) convertView.findViewById(R.id.sender);
        holder.date = (TextView) convertView.findViewById(R.id.messageDate);
        holder.body = (TextView) convertView.findViewById(R.id.messageBody);
        holder.imgRead = (ImageView) convertView.findViewById(R.id.imgRead);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      Message message = MessageListView.this.messages[position];

      // The icon is set on every bind because a recycled row may still show the previous message's
      // state.
      if (!message.getRead()) {
        holder.imgRead.setImageResource(R.drawable.envelop_closed);
      } else {
        holder.imgRead.setImageResource(R.drawable.envelop_open);
      }

      holder.subject.setText(message.getSubject());
      holder.date.setText(message.getDate());
      holder.body.setText(message.getBody());
      // attach the read icon view to the message
      message.setView(holder.imgRead);
      return convertView;
    }

    @Override
    public Object getItem(int position) {
      return MessageListView.this.messages[position];
    }

    @Override
    public long getItemId(int position) {
      // A row's id is just its position, so ids change whenever the array is replaced.
      return position;
    }

    @Override
    public boolean isEmpty() {
      // This uses the same null and zero-length test as getCount.
      return MessageListView.this.messages == null || MessageListView.this.messages.length == 0;
    }
  }

  static class ViewHolder {
    TextView subject;
    TextView sender;
    TextView date;
    TextView body;
    ImageView imgRead;
  }


}
