/*
 * Shows a list of Sms rows under a single header row at position 0. getItemViewType gives 0 for
 * the header and 1 for the rows, onCreateViewHolder inflates the matching layout, and getItem
 * shifts positions by one to index the list. The header shows its labels when the list has items
 * and an empty-list message otherwise. updateList swaps in a new list and redraws everything. Each
 * row shows phone, message, a SIM icon and sent and delivery status icons, and taps show the time,
 * the full text or the error through the owning MainActivity.
 */
package com.example.smspro.activities.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.smspro.R;
import com.example.smspro.activities.MainActivity;
import com.example.smspro.datamodel.Sms;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.List;

public class SmsListAdapter extends RecyclerView.Adapter {
    public final MainActivity activity;
    /**
     * Null until updateList is called; getItemCount still returns 1 then, so only the header
     * appears.
     */
    public List<Sms> list;

    public SmsListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType==1){
            View smsItem= LayoutInflater.from(activity).inflate(R.layout.sms_item, parent, false);
            return new SmsViewHolder(smsItem);
        }else if (viewType==0){
            View smsHeader= LayoutInflater.from(activity).inflate(R.layout.header_sms_item, parent, false);
            return new HeaderViewHolder(smsHeader);
        }else {
            // getItemViewType returns only 0 or 1, so this branch is reached only if that mapping
            // changes.
            throw new RuntimeException("onCreateViewHolder has Error");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SmsViewHolder) {
            // Row holders exist only when the list has items, so for them this check is a guard
            // only.
            if (list!=null && list.size()>0){
                    ((SmsViewHolder)holder).onBind(getItem(position));
            }
        }else if (holder instanceof HeaderViewHolder){
            if (list!=null && list.size()>0){
                ((HeaderViewHolder)holder).initHeader();
            }else {
                ((HeaderViewHolder)holder).setEmptyList();
            }
        }
    }

    public void updateList(List<Sms> newList){
        this.list =newList;
        // notifyDataSetChanged rebinds every row, including the header, which lets the header
        // switch between its labels and the empty message.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position==0){
            return 0;
        }else {
            return 1;
        }
    }

    // position 0 is the header row
    public final Sms getItem(int position){
        // Position 1 maps to list index 0, so callers must pass a position of 1 or more.
        return list.get(position-1);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header: a 3-item list gives 4, and a null list gives 1.
        return list!=null? list.size()+1 : 1;
    }

    public class SmsViewHolder extends RecyclerView.ViewHolder{
        public final TextView tvPhoneItem, tvMessageItem;
        public final ImageButton  imgSimItem, imgSentStatusItem, imgReceiveStatusItem;

        private SmsViewHolder(View view){
            super(view);
            tvPhoneItem=view.findViewById(R.id.tvPhoneItem);
            tvMessageItem=view.findViewById(R.id.tvMessageItem);
            imgSimItem=view.findViewById(R.id.imgSimItem);
            imgSentStatusItem =view.findViewById(R.id.imgSentStatusItem);
            imgReceiveStatusItem=view.findViewById(R.id.imgReceiveStatusItem);
        }

        public void onBind(Sms sms) {
            tvPhoneItem.setText(sms.getPhone());
            // Listeners are set again on every bind, so a recycled row always reports the message
            // it now shows. format(Object) treats a number as milliseconds since the epoch and
            // uses the default locale pattern.
            tvPhoneItem.setOnClickListener((view -> {
                activity.snackbar(new SimpleDateFormat().format(sms.getSendingTime()), Snackbar.LENGTH_SHORT);
            }));
            tvMessageItem.setText(sms.getMessage());
            tvMessageItem.setOnClickListener((view -> {
                Toast.makeText(activity, sms.getMessage(), Toast.LENGTH_LONG).show();
            }));

            // Sim values 0 to 5 pick the matching numbered icon, so sim 1 shows the second one;
            // any other value, negatives included, shows the multi-SIM icon.
            switch (sms.getSim()){
                case 0:
                    imgSimItem.setImageResource(R.drawable.ic_sim1);
                    break;
                case 1:
                    imgSimItem.setImageResource(R.drawable.ic_sim2);
                    break;
                case 2:
                    imgSimItem.setImageResource(R.drawable.ic_sim3);
                    break;
                case 3:
                    imgSimItem.setImageResource(R.drawable.ic_sim4);
                    break;
                case 4:
                    imgSimItem.setImageResource(R.drawable.ic_sim5);
                    break;
                case 5:
                    imgSimItem.setImageResource(R.drawable.ic_sim6);
                    break;
                default:
                    imgSimItem.setImageResource(R.drawable.ic_simmulti);
                    break;
            }
            // Status -1 clears the icon with resource 0, 0 shows sending, 1 ok, 2 failed. A
            // failure shows its error text on tap when there is one. Values outside -1 to 2 leave
            // the icon unchanged. A recycled row drops the tap of the message it showed before.
            imgSentStatusItem.setOnClickListener(null);
            imgReceiveStatusItem.setOnClickListener(null);
            switch (sms.getSentStatus()){
                case -1:
                    imgSentStatusItem.setImageResource(0);
                    break;
                case 0:
                    imgSentStatusItem.setImageResource(R.drawable.ic_status_sending);
                    break;
                case 1:{
                    imgSentStatusItem.setImageResource(R.drawable.ic_status_ok);
                    break;
                }
                case 2:{
                    imgSentStatusItem.setImageResource(R.drawable.ic_status_failed);
                    // The failure tap is attached only when there is non-empty error text;
                    // otherwise the icon stays without a listener after the reset above.
                    if (sms.getErrorInfo()!=null && !TextUtils.isEmpty(sms.getErrorInfo())){
                        imgSentStatusItem.setOnClickListener((view -> {
                            activity.snackbar(sms.getErrorInfo(), Snackbar.LENGTH_LONG);
                        }));
                    }
                    break;
                }
            }
            switch (sms.getReceivedStatus()){
                case -1:
                    imgReceiveStatusItem.setImageResource(0);
                    break;
                case 0:
                    imgReceiveStatusItem.setImageResource(R.drawable.ic_status_sending);
                    break;
                case 1:{
                    imgReceiveStatusItem.setImageResource(R.drawable.ic_status_ok);
                    break;
                }
                case 2:{
                    imgReceiveStatusItem.setImageResource(R.drawable.ic_status_failed);
                    if (sms.getErrorInfo()!=null && !TextUtils.isEmpty(sms.getErrorInfo())){
                        imgReceiveStatusItem.setOnClickListener((view -> activity.snackbar(sms.getErrorInfo(), Snackbar.LENGTH_LONG)));
                    }
                    break;
                }
            }
        }
    }

    /**
     * One layout serves both header states. With items, the phone and status labels are visible
     * and the middle text shows the header message. With none, those labels are made INVISIBLE,
     * keeping their space, and the middle text shows the empty-list string.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder{
        public final TextView tvPhoneItem, tvMessageItem, tvStatusItem;

        private HeaderViewHolder(View view){
            super(view);
            tvPhoneItem=view.findViewById(R.id.tvPhoneItemHeader);
            tvMessageItem=view.findViewById(R.id.tvMessageItemHeader);
            tvStatusItem=view.findViewById(R.id.tvStatusItemHeader);
        }
        public void initHeader(){
            tvPhoneItem.setVisibility(View.VISIBLE);
            tvStatusItem.setVisibility(View.VISIBLE);
            tvMessageItem.setText(activity.getString(R.string.headermessage));
        }
        public void setEmptyList() {
            tvPhoneItem.setVisibility(View.INVISIBLE);
            tvStatusItem.setVisibility(View.INVISIBLE);
            tvMessageItem.setText(activity.getString(R.string.emptylist));
        }
    }
}
