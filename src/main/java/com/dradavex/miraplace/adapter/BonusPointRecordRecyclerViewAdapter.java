/*
 * Binds a list of bonus-point transaction records to RecyclerView cards, with an optional extra
 * last row that shows a progress bar for endless loading. Each record's ttype code picks the
 * colours, background, third-row label and card height. The same ViewHolder class serves both the
 * card layout and the loading layout. hasExtraData starts true and is changed by the caller
 * through setHasExtraData; it affects both getItemCount and getItemViewType.
 */
package com.dradavex.miraplace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BonusPointRecordRecyclerViewAdapter extends RecyclerView.Adapter<BonusPointRecordRecyclerViewAdapter.ViewHolder> {

    ArrayList<ApiResultClass.MiraBonusPointRecordResultDataItem> mData;
    /**
     * Held weakly so the adapter does not keep the Context alive. Binding calls get() directly, so
     * the Context must still exist whenever rows are created or bound.
     */
    WeakReference<Context> mContext;

    /**
     * Instance fields, not constants; getItemViewType returns them and onCreateViewHolder compares
     * against them.
     */
    int VIEW_TYPE_NORMAL = 0,
            VIEW_TYPE_LOADING = 1;
    /**
     * When true there is one more row than there are records, and that last row is the loading
     * spinner.
     */
    boolean hasExtraData = false;

    View.OnClickListener listener;

    /**
     * Compared case-insensitively with each record's ttype; any other value, including null, falls
     * to the expired style.
     */
    public static final String BonusTransactionType_ADD_POINT = "A";
    public static final String BonusTransactionType_FORFEIT = "F";
    public static final String BonusTransactionType_MANUAL_ADJ = "M";
    public static final String BonusTransactionType_GIFT_REDEMPTION = "G";

    public BonusPointRecordRecyclerViewAdapter(Context context, ArrayList<ApiResultClass.MiraBonusPointRecordResultDataItem> data, View.OnClickListener listener) {
        mContext = new WeakReference<Context>(context);

        // A null list becomes an empty one, so neither here nor in setData can mData end up null.
        if (data != null) {
            this.mData = data;
        }
        else {
            this.mData = new ArrayList<>();
        }

        this.listener = listener;
        hasExtraData = true;
    }

    /**
     * Only swaps the list reference; no notify call is made here.
     */
    public void setData(ArrayList<ApiResultClass.MiraBonusPointRecordResultDataItem> data) {
        if (data != null) {
            this.mData = data;
        }
        else {
            this.mData = new ArrayList<>();
        }
    }

    public void setHasExtraData(boolean b){
        this.hasExtraData=b;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if( viewType == VIEW_TYPE_LOADING ){
            return new ViewHolder(LayoutInflater.from(mContext.get()).inflate(R.layout.item_endless_recyclerview_pb, parent, false));
        }
        return new ViewHolder(LayoutInflater.from(mContext.get()).inflate(R.layout.item_bonus_point_record_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //if reached the end, do nothing
        if (position == mData.size()) return;

        // The loading row sits at index mData.size() and returns early above. For example, 5
        // records with hasExtraData make 6 items, and position 5 binds nothing.
        ApiResultClass.MiraBonusPointRecordResultDataItem d = mData.get(position);
        // Every card starts at 130 dp converted to pixels, and the fallback branch lowers it to
        // 100 dp. It is set on each bind because recycled holders may carry another style's
        // height.
        holder.layout.getLayoutParams().height = (int) (130 * Configure.SCREEN_DENSITY);

        holder.tvTitle.setText(d.title);
        holder.tvPoints.setText(String.format(Language.getString("bonus_point_value", mContext.get()), d.pt));

        holder.tvLabel1.setText(Language.getString("bonus_point_transaction_date", mContext.get()));
        // dt holds epoch milliseconds as text; a null or non-numeric value throws and the date is
        // left blank.
        try {
            holder.tvValue1.setText(Utility.convertMillisToDate(Long.parseLong(d.dt), "dd/MM/yyyy"));
        }
        catch (Exception e) {
            holder.tvValue1.setText("");
        }

        holder.tvLabel2.setText(Language.getString("bonus_point_spending", mContext.get()));
        holder.tvValue2.setText(d.amount);
        holder.tvValue3.setText(d.detail);
        // Reset to visible first because a recycled holder may have it hidden; only the add-point
        // branch leaves it shown.
        holder.rowTwo.setVisibility(View.VISIBLE);

        // Case-insensitive: a ttype of "g" matches the gift style just like "G".
        if (BonusTransactionType_GIFT_REDEMPTION.equalsIgnoreCase(d.ttype)) {
            holder.tvTitle.setTextColor(mContext.get().getResources().getColor(R.color.primary));
            holder.tvPoints.setTextColor(mContext.get().getResources().getColor(R.color.mira_black));
            holder.layout.setBackgroundResource(R.drawable.box_bonus1);

            holder.tvLabel3.setText(Language.getString("bonus_point_gift_name", mContext.get()));
            holder.rowTwo.setVisibility(View.GONE);
        }
        else if (BonusTransactionType_ADD_POINT.equalsIgnoreCase(d.ttype)) {
            holder.tvTitle.setTextColor(mContext.get().getResources().getColor(R.color.accent));
            holder.tvPoints.setTextColor(mContext.get().getResources().getColor(R.color.accent));
            holder.layout.setBackgroundResource(R.drawable.box_bonus2);

            holder.tvLabel3.setText(Language.getString("bonus_point_shop_name", mContext.get()));
        }
        else if (BonusTransactionType_MANUAL_ADJ.equalsIgnoreCase(d.ttype)) {
            holder.tvTitle.setTextColor(mContext.get().getResources().getColor(R.color.mira_black));
            holder.layout.setBackgroundResource(R.drawable.box_bonus3);

            // For manual adjustments, the sign of the points sets their colour: a leading minus
            // shows black, and anything else shows accent.
            if(d.pt.startsWith("-")){
                holder.tvPoints.setTextColor(mContext.get().getResources().getColor(R.color.mira_black));
            }else{
                holder.tvPoints.setTextColor(mContext.get().getResources().getColor(R.color.accent));
            }

            holder.tvLabel3.setText(Language.getString("bonus_point_manual_adj", mContext.get()));
            holder.rowTwo.setVisibility(View.GONE);
        }
        else {
            // Any other ttype, including null, gets the shorter 100 dp card and the expired label.
            holder.layout.getLayoutParams().height = (int) (100 * Configure.SCREEN_DENSITY);

            holder.tvTitle.setTextColor(mContext.get().getResources().getColor(R.color.mira_black));
            holder.tvPoints.setTextColor(mContext.get().getResources().getColor(R.color.mira_black));
            holder.layout.setBackgroundResource(R.drawable.box_bonus4);

            holder.tvLabel3.setText(Language.getString("bonus_point_expired", mContext.get()));
            holder.rowTwo.setVisibility(View.GONE);
        }

        // The same listener is set on every card; it receives the clicked card view, not the
        // position.
        holder.layout.setOnClickListener(listener);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position becomes a loading row, and only while hasExtraData is true; with
        // 3 records that is position 3.
        if( hasExtraData && position==(getItemCount()-1) ){
            return VIEW_TYPE_LOADING;
        }
        return VIEW_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        if (mData != null) {
            // Adds one for the loading row; with 0 records and hasExtraData still true, the list
            // shows only the spinner.
            if( hasExtraData ) {
                return mData.size()+1;
            }
            else {
                return mData.size();
            }
        }
        else {
            return 0;
        }
    }

    /**
     * Looks up every id on whichever layout was inflated. Ids absent from that layout leave their
     * fields null, so the loading row must not be bound as a card.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvPoints;
        TextView tvLabel1, tvLabel2, tvLabel3;
        TextView tvValue1, tvValue2, tvValue3;
        TableRow rowOne, rowTwo, rowThree;
        RelativeLayout layout;
        ProgressBar pb;

        public ViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView)itemView.findViewById(R.id.tv_bonus_record_item_title);
            tvPoints = (TextView)itemView.findViewById(R.id.tv_bonus_record_item_points);

            tvLabel1 = (TextView)itemView.findViewById(R.id.tv_label_bonus_record_1);
            tvLabel2 = (TextView)itemView.findViewById(R.id.tv_label_bonus_record_2);
            tvLabel3 = (TextView)itemView.findViewById(R.id.tv_label_bonus_record_3);

            tvValue1 = (TextView)itemView.findViewById(R.id.tv_bonus_record_1);
            tvValue2 = (TextView)itemView.findViewById(R.id.tv_bonus_record_2);
            tvValue3 = (TextView)itemView.findViewById(R.id.tv_bonus_record_3);

            rowOne = (TableRow)itemView.findViewById(R.id.row_one);
            rowTwo = (TableRow)itemView.findViewById(R.id.row_two);
            rowThree = (TableRow)itemView.findViewById(R.id.row_three);

            layout = (RelativeLayout)itemView.findViewById(R.id.rl_item_container);

            pb= (ProgressBar) itemView.findViewById(R.id.recyclerview_pb);
        }
    }
}
