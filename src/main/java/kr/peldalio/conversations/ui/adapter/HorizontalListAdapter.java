/*
 * Shows ListItem entries as horizontal_list_item cells, each with a circular avatar, a name and a
 * delete icon. A ViewHolder stored in each view's tag spares recycled cells the findViewById
 * lookups. Rows come from mUsers, which setItem can swap and getCount sizes. A check flag chosen
 * at construction decides whether the adapter manages the delete icon: when off, the first cell
 * hides it and the rest show it.
 */
package kr.peldalio.conversations.ui.adapter;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.ui.XmppActivity;

public class HorizontalListAdapter extends ArrayAdapter<ListItem> {
    private final String TAG = getClass().getSimpleName();
    private List<ListItem> mUsers = new ArrayList<ListItem>();
    private XmppActivity mActivity;
    /**
     * Public and rebound on every getView call, so it refers to the holder of whichever cell was
     * built or recycled last.
     */
    public ViewHolder holder = null;
    private LayoutInflater inflater = null;

    /**
     * Defaults to true, which leaves the delete icon as the layout or a recycled cell had it.
     */
    private boolean check = true;

    public HorizontalListAdapter(XmppActivity mActivity,
                                 List<ListItem> objects) {
        super(mActivity, 0, objects);
        this.mActivity = mActivity;
        // The cast requires callers to pass an ArrayList; any other List type fails here with a
        // ClassCastException.
        this.mUsers = (ArrayList<ListItem>) objects;
        inflater = LayoutInflater.from(mActivity);
    }
    public HorizontalListAdapter(XmppActivity mActivity,
                                 List<ListItem> objects, Boolean check) {
        super(mActivity, 0, objects);
        this.mActivity = mActivity;
        this.mUsers = (ArrayList<ListItem>) objects;
        inflater = LayoutInflater.from(mActivity);
        // The Boolean argument is unboxed here, so passing null throws a NullPointerException.
        this.check = check;

    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        if (v == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the root's layout attributes in the XML are not
            // turned into layout parameters.
            v = inflater.inflate(R.layout.horizontal_list_item, null);
            holder.horizontalview_avatar = (CircleImageView) v
                    .findViewById(R.id.horizontalview_avatar);
            holder.horizontalview_name = (TextView) v
                    .findViewById(R.id.horizontalview_name);
            holder.invite_list_delete = (ImageView) v.findViewById(R.id.invite_list_delete);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Reads from mUsers rather than getItem, so after setItem the cell shows the new list's
        // entry at this position.
        ListItem user = mUsers.get(position);

        holder.horizontalview_name.setText(user.getName());

        if (!"".equals(user.getAvatar()) && !"null".equals(user.getAvatar()) && user.getAvatar() != null) {
            byte[] imageAsBytes = Base64.decode(user.getAvatar(), Base64.DEFAULT);
            holder.horizontalview_avatar.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
        } else {

            holder.horizontalview_avatar.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.blank_profile));
        }

        // the first entry cannot be removed when check is off
        if(check == false){
            if(position == 0) {
                holder.invite_list_delete.setVisibility(View.GONE);
            } else {
                // This branch is needed because a recycled cell that was once position 0 would
                // otherwise keep its icon hidden.
                holder.invite_list_delete.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

    public int getPixel(int dimen) {
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();

        // Converts dp to pixels and truncates toward zero. With density 1.5, 72 gives 108; with
        // density 1.33, 72 gives 95.76, returned as 95.
        return (int) (dimen * metrics.density);
    }

    /**
     * Replaces the list getView reads rows from and counts. Nothing here refreshes the views.
     */
    public void setItem(List<ListItem> objects) {
        mUsers = objects;
    }

    @Override
    public int getCount() {
        // Sized from mUsers, so a list swapped in by setItem changes the number of rows the list
        // view asks for.
        return mUsers.size();
    }
    class ViewHolder {
        public ImageView horizontalview_avatar;
        public TextView horizontalview_name;
        public ImageView invite_list_delete;
    }
}
