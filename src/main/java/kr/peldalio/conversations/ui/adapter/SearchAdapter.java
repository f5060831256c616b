/*
 * Lists ListItem entries as friend_list_xml rows showing a name, a position text and an avatar. A
 * Base64 avatar string is decoded into a bitmap; otherwise a bitmap is requested from the
 * activity's avatar service with the user's name and a size of 72 dp converted to pixels. A
 * ViewHolder kept in each view's tag spares recycled rows the view lookups, and the shared holder
 * field points at whichever row was bound last.
 */
package kr.peldalio.conversations.ui.adapter;

import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.services.AvatarService;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.XmppActivity;

public class SearchAdapter extends ArrayAdapter<ListItem> {

    private final String TAG = getClass().getSimpleName();
    private List<ListItem> mUsers = new ArrayList<ListItem>();
    private XmppActivity mActivity;

    protected boolean showDynamicTags = false;
    private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public ViewHolder holder = null;
    private ArrayList<String> groupList = null;
    private ArrayList<ArrayList<ListItem>> childList = null;

    private LayoutInflater inflater = null;

    private List<Account> accounts;
    private AvatarService avatarService;
    private XmppActivity activity;

    public SearchAdapter(XmppActivity activity,
                         List<ListItem> objects) {
        super(activity, 0, objects);
        this.activity = activity;
        // The cast requires an ArrayList from the caller; any other List type throws a
        // ClassCastException.
        this.mUsers = (ArrayList<ListItem>) objects;
        Log.d("adapter contact","adapter contact : " + mUsers);
        this.mActivity = activity;
        XmppConnectionService xmppConnectionService = new XmppConnectionService();
        avatarService = new AvatarService(xmppConnectionService);

        inflater = LayoutInflater.from(activity);
        // Read once at construction from the default shared preferences, defaulting to false when
        // the key is absent.
        showDynamicTags = PreferenceManager.getDefaultSharedPreferences(
                activity).getBoolean("show_dynamic_tags", false);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.friend_list_xml, null);
            holder.ivUserImage = (CircleImageView) v
                    .findViewById(R.id.friend_list_picture);
            holder.tvUser = (TextView) v
                    .findViewById(R.id.frined_list_name);
            holder.UserDescription = (TextView) v
                    .findViewById(R.id.frined_list_statusMessage);
            holder.frined_list_status = (TextView) v
                    .findViewById(R.id.frined_list_status);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Rows come through getItem, which resolves against the list given to the superclass
        // constructor.
        ListItem user = getItem(position);

        holder.tvUser.setText(user.getName());
        // Set on every bind, so a recycled row never keeps the previous user's position text.
        holder.frined_list_status.setText(user.getPosition());

        // Null, empty and the literal text "null" all count as having no avatar; the literal-first
        // equals calls let a null value reach the last check without throwing.
        if (!"".equals(user.getAvatar()) && !"null".equals(user.getAvatar()) && user.getAvatar() != null) {
            Log.d(TAG,"photo" + user.getAvatar().toString() + "그려!!!!!!!!");
            byte[] imageAsBytes = Base64.decode(user.getAvatar(), Base64.DEFAULT);
            holder.ivUserImage.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
        } else {
            // The size passed is getPixel(72), which is 144 on a screen of density 2.0.
            holder.ivUserImage.setImageBitmap(mActivity.avatarService().get(user.getName().toString(), getPixel(72)));

        }
        return v;
    }

    public int getPixel(int dimen) {
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();

        // The cast truncates toward zero: 72 at density 2.625 gives 189, and 48 at density 1.33
        // gives 63.84, returned as 63.
        return (int) (dimen * metrics.density);
    }

    class ViewHolder {
        public ImageView ivUserImage;
        public TextView tvUser;
        public TextView UserDescription;
        public TextView frined_list_status;

        public LinearLayout section_layout;
        public TextView sectionName;
        public TextView sectionEdit;
        public ImageView sectionBtn;

    }
}
