/*
 * List adapter that shows a list of Salon entries with photo, area, name and an ellipsized
 * description. setSalons replaces the list and refreshes the view. The LayoutInflater is not
 * passed in; it is taken from the first parent that needs a new row and then kept. Each row caches
 * its child views in SalonViewHolder.
 */
package jp.co.solnevan.android.apps.nailap.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.model.Salon;
import jp.co.solnevan.android.apps.nailap.ui.WebImageView;

import calvizo.core.view.EllipsizingTextView;

public class SalonAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Salon> salons;

    /**
     * Uses List.get, so position must be within 0 to getCount() - 1 of the current list.
     */
    public Salon getSalon(int position) {
        return this.salons.get(position);
    }

    public void setSalons(List<Salon> salons) {
        this.salons = salons;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, as before the first setSalons, counts as empty.
        return salons != null ? salons.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getSalon(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever setSalons supplies a different order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SalonViewHolder holder;
        if (convertView == null) {
            // inflaterが未設定の場合は親ビューのContextから取得する
            if (this.inflater == null) {
                this.inflater = LayoutInflater.from(parent.getContext());
            }
            // With a null root, the item layout's root attributes are not applied and the row is
            // not attached here.
            convertView = this.inflater.inflate(R.layout.adapter_salon_item, null);
            // レイアウトを参照する
            holder = new SalonViewHolder();
            holder.photo = (WebImageView) convertView.findViewById(R.id.salon_photo);
            holder.area = (TextView) convertView.findViewById(R.id.area_label);
            holder.name = (TextView) convertView.findViewById(R.id.salon_name);
            holder.description = (EllipsizingTextView) convertView.findViewById(R.id.salon_description);
            // viewにデータを保持させる
            convertView.setTag(holder);
        } else {
            // viewに保持させてあるデータの使用
            holder = (SalonViewHolder)convertView.getTag();
        }
        // データを表示
        Salon salon = this.getSalon(position);
        // Every field is rewritten on each bind, so a recycled row shows none of the previous
        // salon's values.
        holder.photo.setImageUrl(salon.mPhotoS);
        holder.area.setText(salon.mSmallAreaName);
        holder.name.setText(salon.mName);
        holder.description.setText(salon.mDescription);

        return convertView;  // viewを返す
    }

    static final class SalonViewHolder {
        WebImageView photo;
        TextView area;
        TextView name;
        EllipsizingTextView description;
    }
}
