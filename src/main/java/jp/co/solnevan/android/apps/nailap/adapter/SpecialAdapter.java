/*
 * Lists special contents with optional section headers, and shows a "cute" button for each item
 * whose PDF is recorded as downloaded. Two NamedPreferences stores, keyed by the PDF path under
 * the app's external "pdf" directory, track downloads and cute presses. getView checks both stores
 * to set the button's visibility and enabled state. The click handler records the path in the cute
 * store and rebinds the list. setData replaces the contents and sections together and refreshes.
 */
package jp.co.solnevan.android.apps.nailap.adapter;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.activity.SpecialActivity;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.model.ContentsData;
import jp.co.solnevan.android.apps.nailap.model.Section;

public class SpecialAdapter extends BaseAdapter{
    
	private final LayoutInflater inflater;
	private ContentsData[] contents;
	private Section[] sections;

	/**
	 * This stays null when external storage is not mounted; getView then skips the cute controls,
	 * leaving whatever visibility the row view already had.
	 */
	private String pdfDirectory;
	
	static class ViewHolder {
		TextView titleView;
		TextView sectionView;
		RelativeLayout cuteLayout;
		TextView cuteText;
		ImageView cuteButton;
	}

	private final NamedPreferences downloadStore;
    private final NamedPreferences cuteStore;
    private final Context context;
    
    public SpecialAdapter(Context ctx) {
		this.downloadStore = new NamedPreferences(ctx, "pdf_download");
        this.cuteStore = new NamedPreferences(ctx, "pdf_cute");
        this.context = ctx;
        
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.inflater = inflater;
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
            this.pdfDirectory = new StringBuffer().append(ctx.getApplicationContext().getExternalFilesDir(null).getAbsolutePath())
                    .append(File.separatorChar).append("pdf").toString();
		}
	}

	/**
	 * Scans linearly and returns the text of the first section whose position equals the row; null
	 * means the header is hidden.
	 */
	private String getSectionText(int position) {
		if(sections != null) {
			for(Section s: sections) {
				if(s.position == position) {
					return s.text;
				}
			}
		}
		return null;
	}

	public ContentsData getContents(int position) {
		return contents[position];
	}

	/**
	 * Section positions index into this contents array, so the two arrays must be passed as a
	 * matching pair.
	 */
	public void setData(ContentsData[] contents, Section[] sections) {
		this.contents = contents;
		this.sections = sections;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contents != null ? contents.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return getContents(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_special_item, null);
			holder = new ViewHolder();
			
			holder.sectionView = (TextView)convertView.findViewById(R.id.section);
			holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
			holder.cuteLayout = (RelativeLayout)convertView.findViewById(R.id.cute_layout);
			holder.cuteButton = (ImageView)convertView.findViewById(R.id.cute_button);
			// The listener is created once per inflated view and reads the tag at click time, so
			// the tag must be reset whenever the view is rebound.
			holder.cuteButton.setTag(contents[position]);
			holder.cuteButton.setOnClickListener(new View.OnClickListener() {
		        @Override
                public void onClick(View view) {
		            ContentsData content = (ContentsData)view.getTag();
		            String filepath = SpecialActivity.buildPdfPath(pdfDirectory, content.url_zip);
		            // getView disables the button once cuteStore.hasValue reports this path.
		            cuteStore.appendString("pdf_cute", filepath);
		            AnalyticsTracker.getInstance(context).trackEvent("Action", "SpecialCute", content.id, 1);
		            // Rebinds the rows so the pressed button shows its disabled, dimmed state.
		            notifyDataSetChanged();
		        }
		    });
			
			holder.cuteText = (TextView)convertView.findViewById(R.id.cute_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
			// Without this, a recycled button would act on the item it was first bound to.
			holder.cuteButton.setTag(contents[position]);
		}

		ContentsData data = contents[position];
		// Shows the Japanese title for a Japanese locale, and title_en otherwise.
		holder.titleView.setText(LocaleUtil.isJapanese() ? data.title : data.title_en);

		String section = getSectionText(position);
		if(!TextUtils.isEmpty(section)) {
			holder.sectionView.setVisibility(View.VISIBLE);
			holder.sectionView.setText(section);
		} else {
			holder.sectionView.setVisibility(View.GONE);
			// Clearing the text keeps a recycled row from carrying an old header.
			holder.sectionView.setText(null);
		}

		if (pdfDirectory != null) {
		    String filepath = SpecialActivity.buildPdfPath(pdfDirectory, data.url_zip);
		    if (downloadStore.hasValue(filepath) == true) {
		        holder.cuteLayout.setVisibility(View.VISIBLE);
		    } else {
                holder.cuteLayout.setVisibility(View.GONE);
            }
		    
		    if (cuteStore.hasValue(filepath) == true) {
		        holder.cuteButton.setEnabled(false);
		        // ImageView.setAlpha(int) takes values from 0 to 255, so 80 dims the icon and 255
		        // restores it to fully opaque.
		        holder.cuteButton.setAlpha(80);
		        holder.cuteText.setTextColor(context.getResources().getColor(R.color.text_active_alpha_color));
		    } else {
		        holder.cuteButton.setEnabled(true);
		        holder.cuteButton.setAlpha(255);
		        holder.cuteText.setTextColor(context.getResources().getColor(R.color.text_count_color));
		    }
		}

		return convertView;
	}
}
