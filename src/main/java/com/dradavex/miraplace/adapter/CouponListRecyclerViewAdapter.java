/*
 * Binds coupon items into list rows and lets the user redeem one by dragging a handle downward,
 * which tilts the row's right-hand panel. onBindViewHolder fills in the shop name by tenant and
 * current language and sets the row height. It then either greys out an unusable coupon with an
 * overlay message, or attaches the shared touchListener to the drag handle. For that, the panel is
 * stored in the handle's tag and the item in the panel's tag. On release, touchListener reads
 * those tags back and either shows an alert, opens QRCodeScannerActivity with the item, or
 * forwards a near-still tap to the click listener. mGetReserveGiftTextResult and fragment are
 * public and must be assigned before a release reaches the alert and VIP paths that read them.
 */
package com.dradavex.miraplace.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.QRCodeScannerActivity;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass.GetReserveGiftTextResult;
import com.dradavex.miraplace.api.ApiResultClass.MiraGiftCouponListResultDataListItem;
import com.dradavex.miraplace.fragment.member.CouponListFragment;
import com.dradavex.miraplace.fragment.member.MemberBenefitFragment;
import com.dradavex.miraplace.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CouponListRecyclerViewAdapter extends RecyclerView.Adapter<CouponListRecyclerViewAdapter.ViewHolder>{
    /**
     * Each bind and touch dereferences this directly, so the Context must still be alive while
     * rows are bound or touched.
     */
    WeakReference<Context> mContext;
    ArrayList<MiraGiftCouponListResultDataListItem> mData;
    View.OnClickListener listener;
    public GetReserveGiftTextResult mGetReserveGiftTextResult;
    public CouponListFragment fragment;
    /**
     * Raw pixels, not density-scaled: the largest start-to-release distance that still counts as a
     * tap. For example, dx 18 and dy 24 give exactly 30, which is not below the limit, so no click
     * fires.
     */
    final int CLICK_TOLERANCE = 30;
    /**
     * A null list becomes an empty one, so getItemCount and onBindViewHolder never see null. The
     * list passed in is kept by reference, not copied.
     */
    public CouponListRecyclerViewAdapter(Context context, ArrayList<MiraGiftCouponListResultDataListItem> data, View.OnClickListener listener) {
        mContext = new WeakReference<>(context);
        if(data != null)
            mData = data;
        else
            mData = new ArrayList<>();

        this.listener = listener;
    }
    /**
     * Only swaps the list reference; callers must notify the adapter themselves for rows to
     * refresh.
     */
    public void setData(ArrayList<MiraGiftCouponListResultDataListItem> data) {
        if(data != null)
            mData = data;
        else
            mData = new ArrayList<>();
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext.get()).inflate(R.layout.item_coupon_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MiraGiftCouponListResultDataListItem item = mData.get(position);
        // Rows are recycled, so the second-name line is hidden first and only the branches below
        // show it again; otherwise a previous row's text would linger.
        holder.tvShopNameTC .setVisibility(View.GONE);
        // Tenant code "MP" (any case) uses the localized mall name, and in English a fixed TC
        // resource is shown beneath it.
        if("MP".equalsIgnoreCase(item.tenant_code)){
            holder.tvShopName.setText(Language.getString("shop_name_mira_place", mContext.get()));
            if ("en".equalsIgnoreCase(Language.getLanguage(mContext.get()))){
                holder.tvShopNameTC .setVisibility(View.VISIBLE);
                holder.tvShopNameTC .setText(R.string.shop_name_mira_place_tc);
            }
        }else{
            if(item.namesObj != null){
                if ("en".equalsIgnoreCase(Language.getLanguage(mContext.get()))){
                    holder.tvShopName.setText(item.namesObj.name_en);
                    // The TC name appears under the English one only when it exists and differs
                    // ignoring case; for example, "Cafe" and "CAFE" show a single line.
                    if(item.namesObj.name_tc != null && !item.namesObj.name_tc.equalsIgnoreCase(item.namesObj.name_en)) {
                        holder.tvShopNameTC .setText(item.namesObj.name_tc);
                        holder.tvShopNameTC.setVisibility(View.VISIBLE);
                    }
                } else if ("tc".equalsIgnoreCase(Language.getLanguage(mContext.get()))){
                    holder.tvShopName.setText(item.namesObj.name_tc);
                } else{
                    holder.tvShopName.setText(item.namesObj.name_sc);
                }
            }else{
                holder.tvShopName.setText("");
            }
        }
        holder.tvGiftName.setText(item.name);

        Glide.with(mContext.get()).load(item.thumburl).into(holder.ivImage);
        // The row keeps its item so the shared click listener can tell which coupon was tapped.
        holder.layout.setTag(item);
        holder.layout.setOnClickListener(listener);

        // The panel carries the item too, because touchListener reaches it only through the
        // handle's tag on release.
        holder.rlRightContent.setTag(item);
        // The pivot sits at the left edge and 115dp down, so the tilt swings about that point.
        // Resetting rotation to 0 clears any tilt left on a recycled row.
        holder.rlRightContent.setPivotX(0);
        holder.rlRightContent.setRotation(0);
        holder.rlRightContent.setPivotY(115.f * Configure.SCREEN_DENSITY);

        // The first row is 115dp tall and the rest are 155dp; at density 2.0 that is 230px and
        // 310px.
        if (position == 0){
            holder.layout.getLayoutParams().height = (int)(115.f * Configure.SCREEN_DENSITY);
        }else{
            holder.layout.getLayoutParams().height = (int)(155.f * Configure.SCREEN_DENSITY);
        }

        holder.tvOverlay.setVisibility(View.GONE);
        // A coupon is unusable when it is expired, when its stock string is exactly "0", or when
        // it is ineligible while an active member is logged in. An ineligible coupon with no
        // member info, or with an inactive member, stays draggable and gets an alert from
        // touchListener instead.
        if (item.expired || "0".equalsIgnoreCase(item.currentStock) || (!item.isEligible && ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive())){
            // expire 처리
            holder.layout.setOnClickListener(null);

            holder.tvOverlay.setVisibility(View.VISIBLE);

            String str = "";
            // Message priority is expired first, then out of stock, then not available.
            if(item.expired){
                str = Language.getString("expired", mContext.get());
            }else if("0".equalsIgnoreCase(item.currentStock)){
                str = Language.getString("out_of_stock", mContext.get());
            }else{
                str = Language.getString("not_available", mContext.get());
            }

            holder.tvOverlay.setText(str);
            holder.tvGiftName.setTextColor(mContext.get().getResources().getColor(R.color.mira_black));

            holder.ivDrag.setBackgroundColor(Color.parseColor("#80C5C5C5"));
            // Removing the touch listener disables drag-to-redeem, and hiding the arrow removes
            // the drag hint.
            holder.ivDrag.setOnTouchListener(null);
            holder.ivArrow.setVisibility(View.GONE);
        }
        else{
            {
                // drag 처리
                holder.ivDrag.setBackgroundColor(Color.parseColor("#00000000"));
                // The handle's tag holds the panel it rotates; touchListener casts the tag back to
                // a View and relies on this pairing.
                holder.ivDrag.setTag(holder.rlRightContent);
                holder.ivDrag.setOnTouchListener(touchListener);
                holder.ivArrow.setVisibility(View.VISIBLE);
            }
        }

        holder.tvVIPTag.setText(item.vipLabel);
        // The VIP tag shows only for VIP items that also have a non-empty label.
        holder.llVIPTag.setVisibility((item .isVIP() && item.vipLabel != null && !item.vipLabel.isEmpty()) ?  View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        if(mData != null)
            return mData.size();

        return 0;
    }

    /**
     * Holds the row's child views, looked up once per inflated layout and reused on every rebind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage, ivDrag, ivArrow;
        TextView tvOverlay;
        RelativeLayout layout, rlRightContent;
        TextView tvShopNameTC, tvShopName, tvGiftName, tvVIPTag;
        LinearLayout llVIPTag;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvShopNameTC = itemView.findViewById(R.id.tv_item_gift_shop_name_tc);
            tvShopName = itemView.findViewById(R.id.tv_item_gift_shop_name);
            tvGiftName = itemView.findViewById(R.id.tv_item_gift_name);
            tvOverlay = itemView.findViewById(R.id.tv_item_image_overlay);
            tvVIPTag = itemView.findViewById(R.id.tv_vipTag);
            llVIPTag = itemView.findViewById(R.id.ll_vipTag);
            ivArrow = itemView.findViewById(R.id.iv_coupon_arrow);

            ivImage = itemView.findViewById(R.id.iv_item_image);
            ivDrag = itemView.findViewById(R.id.iv_item_click);
            layout = itemView.findViewById(R.id.rl_item_container);
            rlRightContent = itemView.findViewById(R.id.rl_coupon_right_content);
        }
    }


    /**
     * A single listener is shared by all rows, so downX and downY hold only the start of the most
     * recent gesture.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        float downX,downY,x,y;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Stops the parents from intercepting, so vertical drags on the handle tilt the panel
            // instead of scrolling the list.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            float _y;
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    y = motionEvent.getY();
                    // A downward drag maps linearly to 0–10 degrees over 20dp. At density 2, a
                    // 30px drag gives 30*10/40 = 7.5 degrees. Anything past 20dp clamps to 10, and
                    // upward or no movement gives 0.
                    if((y- downY) > 0 && (y- downY) < 20 * Configure.SCREEN_DENSITY) {
                        _y = ((y - downY) * 10 / (20 * Configure.SCREEN_DENSITY));
                        ((View) view.getTag()).setRotation(_y);
                    }else if((y- downY) > 0) {
                        _y = 10;
                        ((View) view.getTag()).setRotation(_y);
                    }else {
                        _y = 0;
                       ((View) view.getTag()).setRotation(_y);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture springs the panel back so nothing is redeemed.
                    Log.e("motionEvent", "cancel downY="+downY);
                    ((View)view.getTag()).setRotation(0);
                    break;
                case MotionEvent.ACTION_UP:
                    y = motionEvent.getY();
                    x =motionEvent.getX();
                    // The item comes from the handle's tag and then the panel's tag, both set in
                    // onBindViewHolder.
                    MiraGiftCouponListResultDataListItem item = (MiraGiftCouponListResultDataListItem) ((View) view.getTag()).getTag();
                    // Ineligible items show nonMemberMsg on any release, whatever the tilt. The
                    // dialog's button rebinds every row, which also resets the tilt.
                    if(!item.isEligible) {
                        // non member msg
                        Utility.showAlert(mContext.get(), null, mGetReserveGiftTextResult.nonMemberMsg, Language.getString("confirm", mContext.get()), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                notifyDataSetChanged();
                            }
                        }, null, false);
                        return true;
                    }

                    // A tilt above 8 degrees (about 16dp of drag) is a redeem attempt. The checks
                    // run in order: no member info, inactive member, VIP-only item for a non-VIP
                    // member, then open the scanner. A tilt between 0 and 8 just springs back.
                    if(((View)view.getTag()).getRotation() > 8){
                        if(ApiDataManager.getMemberInfo() == null){
                            ((View)view.getTag()).setRotation(0);
                            Utility.showAlert(mContext.get(), null, mGetReserveGiftTextResult.nonMemberMsg, Language.getString("confirm", mContext.get()), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    notifyDataSetChanged();
                                }
                            }, null, false);

                            return true;
                        }
                        // This path leaves the panel tilted; the tilt is cleared when the dialog's
                        // button calls notifyDataSetChanged and the row is rebound.
                        if(ApiDataManager.getMemberInfo() != null && !ApiDataManager.getMemberInfo().result.data.isStatusActive()){
                            // inactive member msg
                            Utility.showAlert(mContext.get(), null, Language.getString("qrcode_member_not_activate", mContext.get()), Language.getString("confirm", mContext.get()), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    notifyDataSetChanged();
                                }
                            }, null, false);

                            return true;
                        }
                        // For a VIP-only coupon with no VIP-only label text, the tilt is still
                        // reset and the gesture consumed, but no dialog appears.
                        if(ApiDataManager.getMemberInfo() != null && item.isVIP() && !ApiDataManager.getMemberInfo().result.data.isVIP()){
                            // non vip msg
                            String vipOnlyStr = null;
                            if(MiraApplication.getMembershipText() != null)
                                vipOnlyStr = MiraApplication.getMembershipText().getGiftVIPonlyLabel();
                            ((View)view.getTag()).setRotation(0);
                            if(vipOnlyStr != null)
                                Utility.showAlert(mContext.get(), null, vipOnlyStr, Language.getString("ok", mContext.get()), Language.getString("btn_discover", mContext.get()), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The second button opens MemberBenefitFragment with the
                                        // member's VIP flag, treating null member data or a null
                                        // flag as false, and pushes it through fragment.
                                        dialog.dismiss();
                                        Bundle bundle = new Bundle();
                                        Boolean isVIP = ApiDataManager.getMemberData() == null ? false : ApiDataManager.getMemberData().isVIP();
                                        bundle.putBoolean("isVIP", isVIP == null ? false : isVIP);
                                        MemberBenefitFragment couponListFragment = new MemberBenefitFragment();
                                        couponListFragment.setArguments(bundle);
                                        fragment.pushFragment(couponListFragment, true, true, null);
                                    }
                                }, false);

                            return true;
                        }

                        try {
                            // This is the same tagged object as item. It reaches the scanner
                            // serialized in the extras under the key
                            // "MiraGiftCouponListResultDataListItem".
                            MiraGiftCouponListResultDataListItem dataItem = (MiraGiftCouponListResultDataListItem) ((View) view.getTag()).getTag();
                            // Always true here, because ineligible items already returned above.
                            if(dataItem.isEligible) {
                                Intent intent = new Intent(mContext.get(), QRCodeScannerActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("MiraGiftCouponListResultDataListItem", dataItem);
                                intent.putExtras(bundle);
                                mContext.get().startActivity(intent);
                            }
                        } catch (Exception e) {

                        }

                    }else if(((View)view.getTag()).getRotation() == 0){
                        //trigger click item
                        float dx = x - downX;
                        // A tap needs the tilt to be exactly 0 at release, meaning the last move
                        // went up or not at all, plus a total movement under CLICK_TOLERANCE.
                        float dy = y - downY;
                        double distance = Math.sqrt((dx * dx) + (dy * dy));

                        if (distance < CLICK_TOLERANCE) {
                            //trigger onclick
                            if(listener != null)
                                listener.onClick(((View)view.getTag()));
                        }
                    }
                    else{
                        ((View)view.getTag()).setRotation(0);
                    }


                    break;
            }
            // Returning true consumes every event, so the handle receives the whole gesture,
            // including the MOVE and UP events.
            return true;
        }
    };

}
