package jp.co.solnevan.android.apps.nailap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

/**
 * Rows of the weekly ranking: rank, photo, poster, like count and a like ("cute") button that is
 * selected for nails the user already likes. A click on the button reaches the list's
 * OnItemClickListener with the row's index in this adapter and the id R.id.cute_button.
 */
public final class NailListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private Nail[] nails = new Nail[0];
    private ArrayList<String> goodNailList = new ArrayList<String>();

    public NailListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public Nail[] getNails() {
        return nails;
    }

    public void setNails(Nail[] nails) {
        this.nails = nails != null ? nails : new Nail[0];
        notifyDataSetChanged();
    }

    /** Ids of the nails the user likes. */
    public void setGoodNailList(ArrayList<String> goodNailList) {
        this.goodNailList = goodNailList != null ? goodNailList : new ArrayList<String>();
    }

    public Nail getNail(int position) {
        return nails[position];
    }

    @Override
    public int getCount() {
        return nails.length;
    }

    @Override
    public Object getItem(int position) {
        return getNail(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_nail_item, parent, false);
            holder = new ViewHolder();
            holder.rank = (TextView) convertView.findViewById(R.id.rank);
            holder.photo = (WebImageView) convertView.findViewById(R.id.photo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.cuteCount = (TextView) convertView.findViewById(R.id.cute_count);
            holder.cuteButton = (ImageView) convertView.findViewById(R.id.cute_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Nail nail = nails[position];
        holder.rank.setText(String.valueOf(position + 1));
        holder.photo.setImageUrl(nail.img_200);
        // A nail without an account type is a Twitter account's, as on the detail screen.
        holder.name.setText("FB".equals(nail.account_type) ? nail.facebook_name : nail.twitter_name);
        holder.cuteCount.setText(String.valueOf(nail.like_count));
        holder.cuteButton.setSelected(goodNailList.contains(nail.id));
        holder.cuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AdapterView<?>) parent).performItemClick(v, position, R.id.cute_button);
            }
        });
        return convertView;
    }

    static final class ViewHolder {
        TextView rank;
        WebImageView photo;
        TextView name;
        TextView cuteCount;
        ImageView cuteButton;
    }
}
