/*
 * Turns the server's list of pay methods into rows showing each method's name and icon. Icons load
 * through a Volley ImageLoader on the SDK's shared request queue, with an in-memory cache per
 * adapter so rows shown again reuse fetched bitmaps.
 */
package com.soldeza.sdk.game.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.soldeza.sdk.game.R;
import com.soldeza.sdk.game.bean.PayInfo;
import com.soldeza.sdk.game.util.TfyUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//支付方式列表：名称和图标
public class PayListAdapter extends BaseAdapter {
	private final Context context;
	private final List<PayInfo> list;
	/**
	 * TfyUtil.getHttp() must already be set when the adapter is built, so TfyUtil.getInstance has
	 * to run first; the cache map has no size limit and lives as long as the adapter.
	 */
	private final ImageLoader imageLoader = new ImageLoader(TfyUtil.getHttp(), new ImageLoader.ImageCache() {
		private final Map<String, Bitmap> icons = new HashMap<>();

		@Override
		public Bitmap getBitmap(String url) {
			return icons.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			icons.put(url, bitmap);
		}
	});

	public PayListAdapter(Context context, List<PayInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids follow list order, not the pay type.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a reused view only has its name and icon overwritten.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_pay, parent, false);
		}
		PayInfo info = list.get(position);
		((TextView) convertView.findViewById(R.id.pay_name)).setText(info.getPay_name());
		((NetworkImageView) convertView.findViewById(R.id.pay_icon)).setImageUrl(info.getPay_image(), imageLoader);
		return convertView;
	}
}
