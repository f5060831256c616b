/*
 * Renders each Contact as a row of the friend_list_side layout, showing its name and an avatar
 * decoded from a Base64 string, or a blank profile drawable when there is none. A row is inflated
 * only when no recycled view is offered. Its background is cleared when the hosting activity is a
 * ConversationActivity whose overview is hideable.
 */
package kr.peldalio.conversations.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.ui.ConversationActivity;
import kr.peldalio.conversations.ui.XmppActivity;

public class ContactsAdapter extends ArrayAdapter<Contact>{
    private final String TAG = getClass().getSimpleName();
    private XmppActivity activity;
    /**
     * Set to the same list handed to the superclass constructor; getView reads each name and
     * avatar from here by position.
     */
    private List<Contact> contactList = new ArrayList<Contact>();

    public ContactsAdapter(XmppActivity activity, List<Contact> objects) {
        super(activity, 0, objects);
        this.activity = activity;
        this.contactList = objects;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused without reinflating; the name and picture below are overwritten
        // on every call so they never show a previous contact.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.friend_list_side, parent, false);
        }
        Contact user = getItem(position);

        if (activity instanceof ConversationActivity) {
            ConversationActivity mActivity = (ConversationActivity) activity;
            if (mActivity.isConversationsOverviewHideable()) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        TextView conversationName = (TextView) view
                .findViewById(R.id.conversation_name);

        TextView name = (TextView) view
                .findViewById(R.id.name);

        ImageView friend_list_picture = (ImageView) view
                .findViewById(R.id.friend_list_picture);
        name.setText(contactList.get(position).getName());

        // Null, an empty string and the literal text "null" all count as no avatar; the equals
        // calls are made on the literals, so a null avatar reaches the final null check instead of
        // throwing.
        if(!"".equals(contactList.get(position).getAvatar()) && !"null".equals(contactList.get(position).getAvatar()) && contactList.get(position).getAvatar() != null)
        {
            // The decoded bytes are passed whole to BitmapFactory, which yields a null bitmap for
            // bytes it cannot read.
            byte[] imageAsBytes = Base64.decode(contactList.get(position).getAvatar(),Base64.DEFAULT);
            friend_list_picture.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes,0,imageAsBytes.length));
        } else {
            friend_list_picture.setImageDrawable(activity.getResources()
                    .getDrawable(R.drawable.blank_profile));
        }

        ImageView conversationImage = (ImageView) view
                .findViewById(R.id.conversation_image);

        return view;
    }

}
