/*
 * Shows the words of a list as rows with value, progress and a selection checkbox, and opens the
 * word editor when a row is tapped. Checked words are kept by word id in checkedCheckboxes, which
 * getView reads to restore each checkbox on recycled rows, and the hosting ListsActivity is told
 * after every checkbox change. Tapping a row loads the word from the local database, searches the
 * server for its definitions, and passes the word and candidate translations to EditWordActivity
 * through its static fields before starting it. blockBoxWordClick lets only one such lookup run at
 * a time.
 */
package com.obtatec.obtatec.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obtatec.obtatec.EditWordActivity;
import com.obtatec.obtatec.HttpHandler;
import com.obtatec.obtatec.ListsActivity;
import com.obtatec.obtatec.R;
import com.obtatec.obtatec.models.MemoWord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemoWordAdapter extends ArrayAdapter<MemoWord> {
    Context context;
    int layoutResourceId;
    public List<MemoWord> data = null;
    /**
     * Holds word ids, not row positions, so selection survives scrolling and row reuse; the
     * contains checks keep each id at most once.
     */
    public List<Integer> checkedCheckboxes = new ArrayList<Integer>();
    /**
     * Set while a definition lookup is pending so further taps are ignored; cleared in onFinish or
     * when there is no connection.
     */
    public boolean blockBoxWordClick = false;

    public MemoWordAdapter(Context context, int layoutResourceId, List<MemoWord> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MemoWordHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new MemoWordHolder();
            holder.txtValue = (TextView) row.findViewById(R.id.txtValue);
            holder.txtProgress = (TextView) row.findViewById(R.id.txtProgress);
            holder.ck = (CheckBox)row.findViewById(R.id.checkBox1);
            holder.boxWord = (RelativeLayout)row.findViewById(R.id.boxWord);
            holder.wordId = (TextView) row.findViewById(R.id.txtWordId);

            // The handler casts context to ListsActivity to refresh its menu buttons, so the
            // adapter must be hosted by that activity.
            holder.ck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    CheckBox cb = (CheckBox)v;
                    // The word id comes from the txtWordId sibling in the checkbox's parent view.
                    Integer wordId = Integer.parseInt(((TextView)((View) v.getParent()).findViewById(R.id.txtWordId)).getText().toString());

                    if(cb.isChecked())
                    {
                        if(!MemoWordAdapter.this.checkedCheckboxes.contains(wordId))
                            MemoWordAdapter.this.checkedCheckboxes.add(wordId);
                    }
                    else
                    {
                        // wordId is an Integer, so remove deletes by value rather than by index.
                        if(MemoWordAdapter.this.checkedCheckboxes.contains(wordId))
                            MemoWordAdapter.this.checkedCheckboxes.remove(wordId);
                    }

                    ((ListsActivity)MemoWordAdapter.this.context).setListMenuButtons();
                }
            });

            holder.boxWord.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The flag is raised before any work so a second tap during the request does
                    // nothing.
                    if(!blockBoxWordClick) {
                        blockBoxWordClick = true;
                        int wordId = Integer.parseInt(((TextView) v.findViewById(R.id.txtWordId)).getText().toString());
                        // The tapped word is loaded from the local database by the id shown in the
                        // row.
                        final MemoWord mw = new Select().from(MemoWord.class).where("_id = ?", wordId).executeSingle();
                        final String wordValue = mw.wordValue;

                        RequestParams params = new RequestParams();
                        params.put("value", wordValue);
                        if(hasConnection()) {
                            // Searches the server by the word's text; the response's
                            // word.definitions array supplies the candidate translations.
                            HttpHandler.getWithToken("words/search.json", params, new JsonHttpResponseHandler() {

                                public void onSuccess(JSONObject response) {
                                    List<MemoWord> availableTranslations = new ArrayList<MemoWord>();
                                    try {

                                        JSONArray definitions = response.getJSONObject("word").getJSONArray("definitions");

                                        // Starts true and is cleared if any server definition has
                                        // the word's current definition id.
                                        boolean hasCustomDefinition = true;
                                        for (int i = 0; i < definitions.length(); i++) {
                                            MemoWord tran = new MemoWord();
                                            // Each candidate copies the word's own _id with the
                                            // server's definition id, value and fakes.
                                            JSONObject def = ((JSONObject) definitions.get(i)).getJSONObject("definition");
                                            tran._id = mw._id;
                                            tran._definitionId = def.getInt("id");
                                            tran.definition = def.getString("value");
                                            tran.definitionFakes = def.getString("fakes");

                                            availableTranslations.add(tran);
                                            if (tran._definitionId == mw._definitionId) hasCustomDefinition = false;
                                        }

                                        // The word's own definition is appended when the server
                                        // did not return it; with server ids 3 and 7 and a word on
                                        // 9 the list is 3, 7, 9, while a word on 7 gives 3, 7.
                                        if (hasCustomDefinition) {
                                            MemoWord tran = new MemoWord();
                                            tran._id = mw._id;
                                            tran._definitionId = mw._definitionId;
                                            tran.definition = mw.definition;
                                            tran.definitionFakes = mw.definitionFakes;

                                            availableTranslations.add(tran);
                                        }

                                    } catch (JSONException e) {
                                        // On a parse error, availableTranslations keeps whatever entries
                                        // were added before the failure, and the editor still
                                        // opens.
                                        e.printStackTrace();
                                    }


                                    // EditWordActivity reads its input from these static fields,
                                    // so they must be set before the activity starts.
                                    EditWordActivity.memoWord = mw;
                                    EditWordActivity.wordsList = mw.wordsList;
                                    EditWordActivity.availableTranslations = availableTranslations;
                                    EditWordActivity.isNew = false;

                                    Intent i = new Intent(context, EditWordActivity.class);
                                    context.startActivity(i);
                                }

                                // Runs after the request ends whether it succeeded or failed, so
                                // the tap lock is always released; failure has no handler of its
                                // own and only unlocks.
                                @Override
                                public void onFinish() {
                                    blockBoxWordClick = false;
                                }
                            });
                        } else
                        {
                            // No request means no onFinish, so the lock is released here.
                            blockBoxWordClick = false;
                            Toast.makeText(context, "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            row.setTag(holder);
        }
        else
        {
            holder = (MemoWordHolder)row.getTag();
        }

        MemoWord wdata = data.get(position);
        String txtTitle = wdata.wordValue;
        // Values over 15 characters show as their first 14 characters plus "...".
        if (txtTitle.length() > 15) txtTitle = txtTitle.substring(0, 14) + "...";
        holder.txtValue.setText(txtTitle);
        holder.txtProgress.setText(wdata.progress+"%");
        // Checkbox state is always set from the id list so a recycled row does not carry another
        // word's check.
        holder.ck.setChecked(this.checkedCheckboxes.contains(wdata._id));
        holder.wordId.setText(""+wdata._id);

        return row;
    }

    static class MemoWordHolder
    {
        TextView txtValue;
        TextView txtProgress;
        CheckBox ck;
        RelativeLayout boxWord;
        TextView wordId;
    }

    /**
     * Integer mean of the words' progress values: 50, 75 and 80 give 205 / 3 = 68 after
     * truncation; an empty list returns 0 without dividing.
     */
    public int getProgress(){
        int progress = 0;
        for(int i = 0; i < data.size(); i++)
            progress += data.get(i).progress;

        if(data.size() > 0)
            progress /= data.size();

        return  progress;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean hasConnection(){
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
