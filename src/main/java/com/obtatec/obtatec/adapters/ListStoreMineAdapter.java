/*
 * Binds the user's own shared word lists to list rows and runs an email-invite panel inside each
 * row. Each row has three panels: first, form and thanks. getView shows the form only on the row
 * whose id equals editListId and the first panel on every other row. The show button sets
 * editListId and redraws, and the send button posts the typed emails for that row's list,
 * switching to the thanks panel on success. The ok button returns to the first panel. Handlers
 * find the list id by walking up from the button and reading txtListId, so they depend on the
 * layout's nesting.
 */
package com.obtatec.obtatec.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obtatec.obtatec.HttpHandler;
import com.obtatec.obtatec.ListsStoreActivity;
import com.obtatec.obtatec.R;
import com.obtatec.obtatec.models.WordsList;

import java.util.List;

/**
 * Adapter for lists shared by me
 */
public class ListStoreMineAdapter extends ArrayAdapter<WordsList> {
    Context context;
    int layoutResourceId;
    public List<WordsList> data = null;
    /**
     * Id of the list whose row shows the invite form; -1 means none chosen yet, and getView then
     * picks the first list in data.
     */
    public int editListId = -1;

    public ListStoreMineAdapter(Context context, int layoutResourceId, List<WordsList> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        WordsListHolder holder = null;

        // Listeners are attached only when a row is first inflated; recycled rows keep them, which
        // is why handlers read the id from the row's views instead of capturing a position.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new WordsListHolder();
            holder.txtWordsCount = (TextView) row.findViewById(R.id.txtWordsCount);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtListId = (TextView) row.findViewById(R.id.txtListId);
            holder.txtDownloadsCount = (TextView) row.findViewById(R.id.txtDownloadsCount);
            holder.txtAuthorName = (TextView) row.findViewById(R.id.txtAuthorName);
            holder.txtDescription = (TextView) row.findViewById(R.id.txtDescription);

            holder.buttonInviteShow = (ImageButton) row.findViewById(R.id.buttonInviteShow);
            holder.buttonInviteSend = (ImageButton) row.findViewById(R.id.buttonInviteSend);
            holder.buttonInviteOk = (ImageButton) row.findViewById(R.id.buttonInviteOk);

            holder.buttonInviteShow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Three getParent steps lead from the button to the ancestor holding
                    // txtListId; this count must match the row layout.
                    View par = (View) v.getParent().getParent().getParent();
                    editListId = Integer.parseInt(((TextView)par.findViewById(R.id.txtListId)).getText().toString());
                    // Redrawing re-runs getView for visible rows, so the clicked row shows the
                    // form and every other row, including one showing thanks, falls back to the
                    // first panel.
                    notifyDataSetChanged();
                }
            });

            holder.buttonInviteSend.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ListsStoreActivity.hideKeyboard();

                    EditText emailsText = (EditText) ((View) v.getParent()).findViewById(R.id.editEmails);
                    String emails = emailsText.getText().toString();

                    // Five levels up from the send button reach the view holding txtListId; the
                    // emails field is a sibling of the button.
                    View par = (View) v.getParent().getParent().getParent().getParent().getParent();
                    int listId = Integer.parseInt(((TextView)par.findViewById(R.id.txtListId)).getText().toString());

                    RequestParams params = new RequestParams();
                    params.put("emails", emails);

                    // Without an active connected network no request is made and only a toast is
                    // shown.
                    if(hasConnection()) {
                        HttpHandler.postWithToken("store/word_lists/"+listId+"/invite.json", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(String response) {
                                // Four levels up from the send button is the container of the
                                // three panels; only this row switches to thanks, without a
                                // redraw.
                                View par = (View) v.getParent().getParent().getParent().getParent();
                                par.findViewById(R.id.contentInviteForm).setVisibility(View.GONE);
                                par.findViewById(R.id.contentInviteFirst).setVisibility(View.GONE);
                                par.findViewById(R.id.contentInviteThanks).setVisibility(View.VISIBLE);
                                ListsStoreActivity.mxInvite();
                            }

                            @Override
                            public void onFailure(Throwable e, String response) {
                                // Only a toast appears; the form stays open with the typed emails.
                                Toast.makeText(context, "something went wrong", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else
                    {
                        Toast.makeText(context, "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // editListId is left unchanged, so a later redraw shows the form on this row again.
            holder.buttonInviteOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    View par = (View) v.getParent().getParent().getParent().getParent();
                    par.findViewById(R.id.contentInviteForm).setVisibility(View.GONE);
                    par.findViewById(R.id.contentInviteFirst).setVisibility(View.VISIBLE);
                    par.findViewById(R.id.contentInviteThanks).setVisibility(View.GONE);
                }
            });

            // The holder is stored on the row so recycled rows skip the findViewById lookups.
            row.setTag(holder);
        }
        else
        {
            holder = (WordsListHolder)row.getTag();
        }

        WordsList wordList = data.get(position);
        String txtTitle = wordList.name;
        // Names over 15 characters are cut to 14 plus "...", so a 20-character name shows as 17
        // characters.
        if (txtTitle.length() > 15) txtTitle = txtTitle.substring(0, 14) + "...";
        holder.txtTitle.setText(txtTitle);
        holder.txtWordsCount.setText(""+wordList.wordsCount);
        // The id is written as text because the click handlers read it back from this view.
        holder.txtListId.setText(""+wordList._id);
        holder.txtDownloadsCount.setText(""+wordList.downloadsCount);
        holder.txtDescription.setText(wordList.sharedDescription);
        holder.txtAuthorName.setText(wordList.authorName);

        // When no row was chosen, the first list's row opens with the form.
        if(editListId < 0) editListId = data.get(0)._id;

        // Every panel's visibility is set in both branches because a recycled row may still show
        // another list's panel state.
        if(editListId == wordList._id)
        {
            row.findViewById(R.id.contentInviteFirst).setVisibility(View.GONE);
            row.findViewById(R.id.contentInviteForm).setVisibility(View.VISIBLE);
            row.findViewById(R.id.contentInviteThanks).setVisibility(View.GONE);
        }
        else
        {
            row.findViewById(R.id.contentInviteFirst).setVisibility(View.VISIBLE);
            row.findViewById(R.id.contentInviteForm).setVisibility(View.GONE);
            row.findViewById(R.id.contentInviteThanks).setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean hasConnection(){
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Caches the row's views so the lookups run once per inflated row.
     */
    static class WordsListHolder
    {
        TextView txtTitle;
        TextView txtWordsCount;
        TextView txtListId;
        TextView txtDownloadsCount;
        TextView txtDescription;
        TextView txtAuthorName;

        ImageButton buttonInviteShow;
        ImageButton buttonInviteSend;
        ImageButton buttonInviteOk;
    }
}
