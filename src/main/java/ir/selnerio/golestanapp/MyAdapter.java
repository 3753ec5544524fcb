/*
 * Feeds a RecyclerView of support tickets with three row kinds picked by getItemViewType. Position
 * 0 is always a new-ticket form, a null entry after it is a load-more row, and every other entry
 * is a ticket card. mDataset holds the visible rows. Tapping the load-more row grows it by up to
 * five from the static mCompleteDataset, matching entries by index. The form validates its inputs
 * and asks for confirmation in a dialog. It then posts the ticket on a background thread through
 * WebService, reports back on the UI thread through View.post and asks the fragment to reload
 * tickets.
 */
package ir.selnerio.golestanapp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import java.util.ArrayList;

import org.json.JSONObject;

class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    /**
     * Static, so it is shared by every adapter instance. Load-more copies from it by index, so
     * entry i of mDataset is taken to be entry i of this list, including index 0, which the form
     * row occupies.
     */
    public static ArrayList<TicketData> mCompleteDataset;

    // data is passed into the constructor
    public MyAdapter(ArrayList<TicketData> data, SupportFragment fragment) {
        // The reference is kept as given, so load-more adds and removes entries in the caller's
        // list itself.
        this.mDataset = data;
        // The fragment supplies the spinner's categories, the activity for the keyboard and
        // dialog, the root view for Snackbars, and requestTickets after a successful send.
        this.mSupportFragment = fragment;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is tested first, so it is the form whatever its entry holds; a null entry
        // anywhere else is the load-more row.
        if (position != 0 && mDataset.get(position) == null)
            return 3;

        // Example: for [form, t1, t2, null] the types are 2, 1, 1, 3.
        return (position == 0) ? 2 : 1;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_data_item, parent, false);
        }
        else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_ticket_item, parent, false);


            // The spinner and notes are set up here, once per created form holder, not on each
            // bind.
            Spinner sp = (Spinner) view.findViewById(R.id.ticket_cats);
            sp.setAdapter(new ArrayAdapter<SupportFragment.TicketCat>(parent.getContext(), android.R.layout.simple_spinner_item, mSupportFragment.cats_list) {

                // Each call inflates a fresh row, ignoring convertView, and shows only the
                // category name.
                @Override
                public View getDropDownView(int position, View convertView,ViewGroup parent) {
                    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                    SupportFragment.TicketCat item = getItem(position);
                    TextView view;

                    view = (TextView) layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);

                    // Converts 10dp to pixels for this screen, e.g. 20 px at a density of 2.0;
                    // used as padding on all four sides.
                    int dpAsPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
                    view.setPadding(dpAsPixels,dpAsPixels,dpAsPixels,dpAsPixels);
                    view.setText(item.name);

                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                    SupportFragment.TicketCat item = getItem(position);
                    TextView view;

                    // The closed spinner shows the selected category's name in the support
                    // dropdown-item layout, without the extra padding.
                    view = (TextView) layoutInflater.inflate(R.layout.support_simple_spinner_dropdown_item, null);

                    view.setText(item.name);

                    return view;
                }
            });

            LinearLayout notesHolder = (LinearLayout) view.findViewById(R.id.support_notes_holder);
            // Draws the notes shown above the form into notesHolder, passing "SUPPORT" as the key
            // to Utils.drawNotes.
            Utils.drawNotes(parent.getContext(), notesHolder, "SUPPORT");
        }
        else if(viewType == 3) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.load_more_tickets_item, parent, false);
        }

        // Every layout's root is cast to CardView, so each of the three row layouts needs a
        // CardView root.
        ViewHolder vh = new ViewHolder((CardView) view);
        return vh;
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // ViewHolder looks up every id in every layout, so only the fields present in this row's
        // layout are non-null; each branch touches only those.
        if (getItemViewType(position) == 1) {
            final TicketData item = mDataset.get(position);

            holder.mTitle.setText(item.title);
            holder.mDate.setText(item.date);
            holder.mText.setText(item.text);
            // An empty ticket text hides the outgoing bubble instead of showing an empty one.
            if (item.text.equals("")) {
                holder.mOutBubble.setVisibility(View.GONE);
            } else {
                holder.mOutBubble.setVisibility(View.VISIBLE);
            }

            // A reply holding the literal text "null" is treated like an empty reply, and the
            // incoming bubble is hidden.
            if (item.reply.equals("null") || item.reply.equals("")) {
                holder.mInBubble.setVisibility(View.GONE);
            } else {
                holder.mInBubble.setVisibility(View.VISIBLE);

                // Turns escaped backslash-n pairs into real line breaks, e.g. "a\nb" as stored
                // text shows on two lines.
                holder.mReply.setText(item.reply.replace("\\n", "\n"));
                holder.mReplyTime.setText(item.reply_time);
                // The reply time row is hidden when empty, so a reply can show without a time.
                if (item.reply_time.equals("")) {
                    holder.mReplyTime.setVisibility(View.GONE);
                } else {
                    holder.mReplyTime.setVisibility(View.VISIBLE);
                }
            }
        }
        else if (getItemViewType(position) == 3) {
            // The load-more row reuses mText as its clickable label.
            TextView v = holder.mText;
            v.setText("نمایش بیشتر...");
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // drop the trailing "load more" placeholder, then reveal up to 5 more tickets
                    mDataset.remove(mDataset.size() - 1);

                    // Example: the form plus 4 tickets (5 rows) with 12 in the complete list
                    // copies indices 5 to 9, leaving 10 rows. The next tap copies 10 and 11, then
                    // stops.
                    for (int i = 0; i < 5; i++) {
                        if (mDataset.size() < mCompleteDataset.size()) {
                            mDataset.add(mCompleteDataset.get(mDataset.size()));
                        }
                        else
                            break;
                    }

                    // The placeholder returns only while entries remain, so the load-more row
                    // disappears once everything is shown.
                    if (mDataset.size() != mCompleteDataset.size()) {

                        mDataset.add(null);
                    }

                    // A full refresh, since rows are both removed and added in one step.
                    notifyDataSetChanged();
                }
            });
        }
        else {
            holder.mBtnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear returns the spinner to its first entry and empties both text fields.
                    holder.mSubject.setSelection(0);
                    holder.mInputTitle.setText("");
                    holder.mInputText.setText("");
                }
            });
            holder.mBtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Disabled to block repeated sends. Every validation failure, the "no" button,
                    // cancelling the dialog and the request's finally block enable it again.
                    v.setEnabled(false);

                    // Hides the soft keyboard only if some view holds focus; with no focused view
                    // there is nothing to hide.
                    View view = mSupportFragment.getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)mSupportFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // A category id of -1 means no choice was made. Checks run in order: category,
                    // then title, then text. Only the first failure is shown.
                    final int subject = ((SupportFragment.TicketCat)holder.mSubject.getSelectedItem()).id;
                    final String title = holder.mInputTitle.getText().toString();
                    final String text = holder.mInputText.getText().toString();
                    if (subject == -1) {
                        String msg = "موضوع درخواست را انتخاب کنید";
                        Snackbar snack = Snackbar.make(mSupportFragment.getView(), msg, Snackbar.LENGTH_SHORT);

                        // The Snackbar's text view is looked up defensively, so a missing view
                        // only skips the red colouring.
                        if (snack.getView() != null && snack.getView().findViewById(R.id.snackbar_text) != null) {
                            TextView tv = (TextView) snack.getView().findViewById(R.id.snackbar_text);
                            if (tv != null)
                                tv.setTextColor(Color.RED);
                        }

                        snack.show();

                        v.setEnabled(true);
                        return;
                    }
                    else if (title.trim().length() < 5) {
                        String msg = "فیلد عنوان خیلی کوتاه است";
                        Snackbar snack = Snackbar.make(mSupportFragment.getView(), msg, Snackbar.LENGTH_SHORT);

                        if (snack.getView() != null && snack.getView().findViewById(R.id.snackbar_text) != null) {
                            TextView tv = (TextView) snack.getView().findViewById(R.id.snackbar_text);
                            if (tv != null)
                                tv.setTextColor(Color.RED);
                        }

                        snack.show();

                        v.setEnabled(true);
                        return;
                    }
                    else if (text.trim().length() < 5) {
                        String msg = "فیلد متن خیلی کوتاه است";
                        Snackbar snack = Snackbar.make(mSupportFragment.getView(), msg, Snackbar.LENGTH_SHORT);
                        if (snack.getView() != null && snack.getView().findViewById(R.id.snackbar_text) != null) {
                            TextView tv = (TextView) snack.getView().findViewById(R.id.snackbar_text);
                            if (tv != null)
                                tv.setTextColor(Color.RED);
                        }
                        snack.show();

                        v.setEnabled(true);
                        return;
                    }

                    // One listener serves both dialog buttons; which tells them apart.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // WebService.sendRequest returns the response directly, so it
                                    // runs on a new thread, and all view work goes back through
                                    // v.post.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                JSONObject data = new JSONObject();
                                                // The payload carries the user id and rand from
                                                // Configs with the title, text and category id
                                                // captured before the dialog.
                                                data.put("app_id", Configs.user_id);
                                                data.put("rand", Configs.user_rand);
                                                data.put("title", title);
                                                data.put("text", text);
                                                data.put("cat_id", subject);

                                                String response = WebService.sendRequest(mSupportFragment.getActivity(), "AppV", "addAppTicket", data);

                                                JSONObject info = new JSONObject(response);
                                                // Only a status of "success" counts. Any other
                                                // status shows the server's message if present, or
                                                // else the default one.
                                                if (info.getString("status").equals("success")) {
                                                    // On the UI thread: logs a new_ticket event with the
                                                    // category id, empties title and text but keeps the
                                                    // category, then shows the confirmation.
                                                    v.post(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            Bundle params = new Bundle();
                                                            params.putString("item_category", Integer.toString(subject));
                                                            Utils.logFirebaseEvent(v.getContext(), "new_ticket", params);

                                                            holder.mInputTitle.setText("");
                                                            holder.mInputText.setText("");

                                                            String msg = "درخواست پشتیبانی ارسال شد.";
                                                            Snackbar snack = Snackbar.make(v, msg, Snackbar.LENGTH_SHORT);

                                                            if (snack.getView() != null && snack.getView().findViewById(R.id.snackbar_text) != null) {
                                                                TextView tv = (TextView) snack.getView().findViewById(R.id.snackbar_text);
                                                                if (tv != null)
                                                                    tv.setTextColor(Color.RED);
                                                            }

                                                            snack.show();
                                                        }
                                                    });

                                                    // Runs on the worker thread right after posting,
                                                    // without waiting for the posted UI work.
                                                    mSupportFragment.requestTickets(false);
                                                } else {
                                                    String message = "خطا در ارسال درخواست پشتیبانی. در نظر داشته باشید برای ارسال درخواست پشتیبانی لازم است به اینترنت متصل باشید.";
                                                    if (info.has("message"))
                                                        message = info.getString("message");

                                                    final String fMessage = message;
                                                    v.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String msg = fMessage;
                                                            Snackbar snack = Snackbar.make(v, msg, Snackbar.LENGTH_SHORT);

                                                            if (snack.getView() != null && snack.getView().findViewById(R.id.snackbar_text) != null) {
                                                                TextView tv = (TextView) snack.getView().findViewById(R.id.snackbar_text);
                                                                if (tv != null)
                                                                    tv.setTextColor(Color.RED);
                                                            }

                                                            snack.show();
                                                        }
                                                    });
                                                }
                                            } catch (final Exception e) {
                                                v.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String msg = "خطا در ارسال درخواست پشتیبانی. در نظر داشته باشید برای ارسال درخواست پشتیبانی لازم است به اینترنت متصل باشید.";
                                                        Snackbar snack = Snackbar.make(v, msg, Snackbar.LENGTH_SHORT);

                                                        if (snack.getView() != null && snack.getView().findViewById(R.id.snackbar_text) != null) {
                                                            TextView tv = (TextView) snack.getView().findViewById(R.id.snackbar_text);
                                                            if (tv != null)
                                                                tv.setTextColor(Color.RED);
                                                        }

                                                        snack.show();
                                                    }
                                                });

                                                e.printStackTrace();
                                            } finally {
                                                // Send is re-enabled after every outcome. Posted
                                                // runnables run in order, so this comes after the
                                                // Snackbar posted above.
                                                v.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        v.setEnabled(true);
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining the dialog re-enables Send without sending
                                    // anything.
                                    v.setEnabled(true);
                                    break;
                            }
                        }
                    };

                    // The ticket is sent only after the user confirms in this dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mSupportFragment.getActivity());
                    builder.setTitle("ارسال تیکت");
                    builder.setMessage("آیا از ارسال این تیکت اطمینان دارید؟ لطفا قبل از ارسال نکات درج شده در بالا را مطالعه نمایید.").setPositiveButton("بله", dialogClickListener)
                            .setNegativeButton("خیر", dialogClickListener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog by back press or an outside tap also
                                    // re-enables Send.
                                    v.setEnabled(true);
                                }
                            }).show();
                }
            });
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Counts the form row and any load-more placeholder, since both are entries of mDataset.
        return mDataset.size();
    }


    // stores and recycles views as they are scrolled off screen
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds fields for all three layouts; each holder fills only those its layout contains,
         * and the rest stay null.
         */
        public LinearLayout mInBubble;
        public LinearLayout mOutBubble;

        public TextView mTitle;
        public TextView mDate;
        public TextView mText;

        public TextView mReply;
        public TextView mReplyTime;


        public Spinner mSubject;
        public EditText mInputTitle;
        public EditText mInputText;
        public Button mBtnClear;
        public Button mBtnSend;

        /**
         * Looks up every known id in the card once, so binding needs no further lookups.
         */
        public ViewHolder(CardView view) {
            super(view);

            mInBubble = view.findViewById(R.id.inf_layout_incomming_bubble);
            mOutBubble = view.findViewById(R.id.inf_layout_outgoing_bubble);


            mTitle = view.findViewById(R.id.inf_layout_title);
            mDate = view.findViewById(R.id.inf_layout_date);
            mText = view.findViewById(R.id.inf_layout_text);

            mReply = view.findViewById(R.id.inf_layout_reply);
            mReplyTime = view.findViewById(R.id.inf_layout_reply_date);


            mSubject = view.findViewById(R.id.ticket_cats);
            mInputTitle = view.findViewById(R.id.inf_layout_input_title);
            mInputText = view.findViewById(R.id.inf_layout_input_text);
            mBtnClear = view.findViewById(R.id.inf_layout_btn_clear);
            mBtnSend = view.findViewById(R.id.inf_layout_btn_send);
        }
    }

    /**
     * Visible rows: index 0 for the form, then tickets, and at most one trailing null for
     * load-more.
     */
    private ArrayList<TicketData> mDataset;
    private SupportFragment mSupportFragment;
}
