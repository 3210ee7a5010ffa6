/*
 * Fills a grid of coupon cells from ChooseNotFreeDiscountCouponItem records. Each cell shows a
 * point bracket, the coupon title, a counter line, an expiry line and an image loaded by Picasso.
 * The point value is first passed through StringParser.formatTheNumber and then mapped by
 * getPointIntervalString to a fixed bracket label. The list is stored once in initAdapter and read
 * directly by getCount and getView.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.ChooseNotFreeDiscountCouponItem;
import calsavia.com.chungyo_android.R;

/**
 * Not Free
 */
public class ChooseNotFreeDiscountCouponGridAdapter extends BaseAdapter {

    // 挑選折價券
    //=========================== Parameter ===========================
    private Context mContext;
    private LayoutInflater layoutInflater;

    //=========================== Constructor ===========================
    public ChooseNotFreeDiscountCouponGridAdapter(Context context, ArrayList<ChooseNotFreeDiscountCouponItem> dataList) {
        // Setup is delegated to initAdapter, which stores the context, an inflater built from it,
        // and the list reference.
        initAdapter(context, dataList);
    }

    private void initAdapter(Context context, ArrayList<ChooseNotFreeDiscountCouponItem> dataList) {
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
        this.dataList = dataList;
    }

    //========= Override method =========

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers cannot reach the data through the adapter's
        // getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new cell is inflated and its five views are cached in a ViewHolder; a recycled cell
        // reuses the holder from its tag.
        if(convertView == null){
            viewHolder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.item_choose_not_free_discount_coupon, parent, false);
            viewHolder.pointTitleView = (TextView)convertView.findViewById(R.id.tv_point_title);
            viewHolder.couponTitleView = (TextView)convertView.findViewById(R.id.tv_coupon_title);
            viewHolder.counterView = (TextView)convertView.findViewById(R.id.tv_counter);
            viewHolder.expDateView = (TextView)convertView.findViewById(R.id.tv_exp_date);
            viewHolder.imageView = (ImageView)convertView.findViewById(R.id.iv_coupon_img);

            convertView.setTag(viewHolder);
        } else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        String T553758 = dataList.get(position).getPointTitle();
        String T553270 = dataList.get(position).getCouponTitle();
        String counter = dataList.get(position).getCounter();
        String expDate = dataList.get(position).getExpDate();
        String imgUrl = dataList.get(position).getImgUrl();

        // Set blank String to prevent null pointer exception
        if(T553758 == null || T553758.equals("")) T553758 = "000";

        // A null or empty point value was replaced with "000" above, so formatTheNumber always
        // receives a non-empty string.
        T553758 = StringParser.formatTheNumber(T553758);
        // A longer expiry value is cut to its first 8 characters before formatting; a shorter
        // value is formatted whole.
        expDate = "使用期限：" + StringParser.getDateFormat(expDate.length() >= 8 ? expDate.substring(0, 8) : expDate);
        counter = "專櫃名稱：" + counter;

        viewHolder.pointTitleView.setText(getPointIntervalString(T553758));
        viewHolder.couponTitleView.setText(T553270);
        viewHolder.counterView.setText(counter);
        viewHolder.expDateView.setText(expDate);

        // Picasso rejects an empty path, so a non-empty, scheme-only URL stands in for a missing
        // image.
        if(imgUrl == null || imgUrl.equals(""))
            imgUrl = "http://";

        Picasso.with(mContext).load(imgUrl).into(viewHolder.imageView);

        return convertView;
    }

    private String getPointIntervalString(String T553758){
        String pointInterval = "";
        // The string is parsed with Integer.valueOf, so it must be a plain integer, or a
        // NumberFormatException propagates out of getView.
        int pointIntervalInt = Integer.valueOf(T553758);
        // Brackets are 50 points wide up to 299, then 100 wide up to 599, then 200 wide up to 999,
        // and 1000 or more shares one label. For example, 120 falls in 100~149 and 650 in 600~799,
        // while zero, negatives and anything above 999999999 leave the label empty.
        if(1 <= pointIntervalInt && pointIntervalInt <= 49)
            pointInterval = "1~49點";
        else if(50 <= pointIntervalInt && pointIntervalInt <= 99)
            pointInterval = "50~99點";
        else if(100 <= pointIntervalInt && pointIntervalInt <= 149)
            pointInterval = "100~149點";
        else if(150 <= pointIntervalInt && pointIntervalInt <= 199)
            pointInterval = "150~199點";
        else if(200 <= pointIntervalInt && pointIntervalInt <= 249)
            pointInterval = "200~249點";
        else if(250 <= pointIntervalInt && pointIntervalInt <= 299)
            pointInterval = "250~299點";
        else if(300 <= pointIntervalInt && pointIntervalInt <= 399)
            pointInterval = "300~399點";
        else if(400 <= pointIntervalInt && pointIntervalInt <= 499)
            pointInterval = "400~499點";
        else if(500 <= pointIntervalInt && pointIntervalInt <= 599)
            pointInterval = "500~599點";
        else if(600 <= pointIntervalInt && pointIntervalInt <= 799)
            pointInterval = "600~799點";
        else if(800 <= pointIntervalInt && pointIntervalInt <= 999)
            pointInterval = "800~999點";
        else if(1000 <= pointIntervalInt && pointIntervalInt <= 999999999)
            pointInterval = "1000點以上";
        return pointInterval;
    }

    public class ViewHolder {
        public TextView pointTitleView;
        public TextView couponTitleView;
        public TextView counterView;
        public TextView expDateView;
        public ImageView imageView;
    }

    //=========================== Item parameter ===========================
    private ArrayList<ChooseNotFreeDiscountCouponItem> dataList;
}
