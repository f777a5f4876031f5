/*
 * Lists word lists as move targets, with a tick on the list currently open in TabsMainActivity.
 * Tapping a row takes the word ids checked in ListsActivity's static adapter and sends them in a
 * JSON PUT to the current list's memo_words_collection endpoint, naming the tapped list as the new
 * owner. On success it reassigns those words in the local database, adjusts both lists' word
 * counts, and refreshes the main menu and the current word list. The host activity is finished
 * after each tap.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.obtatec.obtatec.HttpHandler;
import com.obtatec.obtatec.ListsActivity;
import com.obtatec.obtatec.R;
import com.obtatec.obtatec.TabsMainActivity;
import com.obtatec.obtatec.models.MemoWord;
import com.obtatec.obtatec.models.WordsList;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoveToListAdapter extends ArrayAdapter<WordsList> {
    Context context;
    int layoutResourceId;
    public List<WordsList> data = null;

    public MoveToListAdapter(Context context, int layoutResourceId, List<WordsList> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        WordsListHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new WordsListHolder();
            holder.txtTitle = (TextView)row.findViewById(R.id.txtListName);
            holder.imageTick = (ImageView)row.findViewById(R.id.imageTick);
            holder.txtListId = (TextView) row.findViewById(R.id.txtListId);

            row.setTag(holder);
        }
        else
        {
            holder = (WordsListHolder)row.getTag();
        }

        WordsList wordList = data.get(position);
        String txtTitle = wordList.name;
        if (txtTitle.length() > 15) txtTitle = txtTitle.substring(0, 14) + "...";
        holder.txtTitle.setText(txtTitle);
        holder.txtListId.setText(""+wordList._id);
        // currentWordsListId is kept as a string and parsed on every bind, so it must hold a
        // numeric id.
        if(Integer.parseInt(TabsMainActivity.currentWordsListId) == wordList._id)
        {
            holder.imageTick.setVisibility(View.VISIBLE);
        } else
        {
            holder.imageTick.setVisibility(View.INVISIBLE);
        }

        // A new listener replaces the row's previous one on every bind, not only when the row is
        // inflated.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final int currentListId = Integer.parseInt(TabsMainActivity.currentWordsListId);
                final int listId = Integer.parseInt(((TextView)v.findViewById(R.id.txtListId)).getText().toString());
                String memoWordsIds = "";
                StringEntity params = null;

                // building request json
                final JSONObject jsonParams = new JSONObject();
                final JSONObject jsonMW = new JSONObject();
                final JSONArray mwIds = new JSONArray();

                // Checked ids become both a JSON array and a comma-separated string; ids 4, 9 and
                // 12 give [4,9,12] and "4,9,12".
                for (int i=0; i < ListsActivity.adapter.checkedCheckboxes.size(); i++) {
                    int temp = ListsActivity.adapter.checkedCheckboxes.get(i).intValue();
                    mwIds.put(temp);
                    memoWordsIds += (i==0 ? ""+temp : ","+temp);
                }

                final String finalMemoWordsIds = memoWordsIds;


                // The body has the shape
                // {"memo_words_ids":[...],"memo_word":{"word_list_id":listId}}; both exceptions
                // are only logged.
                try {
                    jsonParams.put("memo_words_ids", mwIds);
                    jsonMW.put("word_list_id", listId);
                    jsonParams.put("memo_word", jsonMW);
                    params = new StringEntity(jsonParams.toString());

                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                // Whether or not a request is sent, the host activity is finished right after this
                // if/else, and the response callbacks run later.
                if(hasConnection()) {
                    // The PUT targets the list the words currently belong to, not the tapped list.
                    HttpHandler.putWithToken(context, "word_lists/" + currentListId + "/memo_words_collection.json", params, "application/json", new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            // Both lists are loaded from the local database by the same ids used
                            // in the request.
                            WordsList l1 = new Select().from(WordsList.class).where("_Id = ?", currentListId).executeSingle();
                            WordsList l2 = new Select().from(WordsList.class).where("_Id = ?", listId).executeSingle();

                            // The transaction makes the reassignment saves commit together.
                            ActiveAndroid.beginTransaction();
                            // The IN clause uses the comma string built above, so it matches
                            // exactly the words checked when the row was tapped.
                            List<MemoWord> memoWords = new Select().from(MemoWord.class).where("_Id In (" + finalMemoWordsIds + ")").execute();
                            for (int i = 0; i < memoWords.size(); i++) {
                                MemoWord tempM = memoWords.get(i);
                                tempM.wordsList = l2;
                                tempM.save();
                            }
                            ActiveAndroid.setTransactionSuccessful();
                            ActiveAndroid.endTransaction();

                            // Counts change by the number of words found locally: moving 3 words
                            // from a list of 10 to a list of 5 leaves 7 and 8.
                            l1.wordsCount -= memoWords.size();
                            l1.save();

                            l2.wordsCount += memoWords.size();
                            l2.save();

                            TabsMainActivity.updateMenu();

                            // The current list is reloaded so the moved words disappear from it.
                            ListsActivity.that.setCurrentMemoWordsList();
                            Toast.makeText(context, "changes saved!", Toast.LENGTH_LONG).show();
                            ((Activity) context).finish();
                        }

                        @Override
                        public void onFailure(Throwable e, String response) {
                            // Only a toast is shown and local data is left as it was.
                            Toast.makeText(context, "something went wrong", Toast.LENGTH_LONG).show();
                        }
                    });
                } else
                {
                    Toast.makeText(context, "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
                }

                ((Activity) context).finish();
            }
        });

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
     * Caches the row's views, stored as the row's tag.
     */
    static class WordsListHolder
    {
        TextView txtTitle;
        ImageView imageTick;
        TextView txtListId;
    }
}
