/*
 * Binds proposed MemoWord entries to list rows, each showing a shortened word, its id and an add
 * button. Pressing the button posts the word's id as JSON to the main word list on the server. On
 * success the adapter removes that word from its own list, refreshes the view, and updates shared
 * state in TabsMainActivity and NewWordActivity. A progress dialog covers the request, and without
 * a network connection only a toast is shown.
 */
package com.obtatec.obtatec.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.obtatec.obtatec.HttpHandler;
import com.obtatec.obtatec.NewWordActivity;
import com.obtatec.obtatec.R;
import com.obtatec.obtatec.SynchronizationHandler;
import com.obtatec.obtatec.TabsMainActivity;
import com.obtatec.obtatec.models.MemoWord;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ProposeMemoWordAdapter extends ArrayAdapter<MemoWord>
{

	/**
	 * Must be an Activity, because getView casts it to obtain a layout inflater.
	 */
	Context context;
	int layoutResourceId;
	/**
	 * Same list that is handed to the ArrayAdapter superclass; the success handler removes entries
	 * from it directly.
	 */
	public List<MemoWord> data = null;

	public ProposeMemoWordAdapter(Context context, int layoutResourceId, List<MemoWord> data)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		MemoWordHolder holder = null;

		if (row == null)
		{
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new MemoWordHolder();
			holder.txtValue = (TextView) row.findViewById(R.id.txtValue);
			holder.buttonAdd = (ImageButton) row.findViewById(R.id.buttonAdd);
			holder.txtId = (TextView) row.findViewById(R.id.txtId);

			// The listener is attached only once per inflated row, but rows are recycled for other
			// positions, so it reads the word id from the row's txtId view at click time instead
			// of capturing position.
			holder.buttonAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try
					{
						View vRow = (View) v.getParent();
						TextView txtId = (TextView) vRow.findViewById(R.id.txtId);
						final Integer mw_id = Integer.parseInt(txtId.getText().toString());

						// Request body has the shape {"memo_word":{"word_id":id}}.
						JSONObject jsonParams = new JSONObject();
						JSONObject jsonMW = new JSONObject();
						jsonMW.put("word_id", mw_id);
						jsonParams.put("memo_word", jsonMW);
						StringEntity params = new StringEntity(jsonParams.toString());

						if (hasConnection())
						{
							final ProgressDialog dialog = ProgressDialog.show(getContext(), "", "Please wait..", true);
		
							HttpHandler.postWithToken(context, "word_lists/main/memo_words.json", params, "application/json", new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(JSONObject response)
								{
									// Locally stored words of the current list show whether that
									// list was already downloaded.
									List<MemoWord> toBeDeleted = new Select().from(MemoWord.class).where("WordsList = ?", TabsMainActivity.currentWordsListId).execute();

									if (toBeDeleted.size() > 0) // word list records were already downloaded
									{
										TabsMainActivity.refreshedListsIds.remove(TabsMainActivity.currentWordsListId);
									}
									else
									{
										// Nothing stored yet, so the list is fetched through
										// SynchronizationHandler instead.
										SynchronizationHandler.getWordsList(TabsMainActivity.currentWordsListId, null, null, false);
									}

									// remove word from proposed words adapter
									for (int i = 0; i < data.size(); i++)
										if (data.get(i)._id == mw_id.intValue())
										{
											data.remove(i);
											break;
										}
									notifyDataSetChanged();

									NewWordActivity.mxProposedWordAdd();
									TabsMainActivity.isListsMenuRefreshed = false;

									Toast.makeText(context, "Word added to Main list!", Toast.LENGTH_LONG).show();
								}

								@Override
								public void onFailure(Throwable e, String response)
								{
									Toast.makeText(context, "something went wrong", Toast.LENGTH_LONG).show();
								}

								@Override
								public void onFinish()
								{
									// onFinish runs after both success and failure, so the dialog
									// closes either way.
									dialog.dismiss();
								}
							});
						}
						else
						{
							Toast.makeText(context, "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					} catch (IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
				}
			});

			row.setTag(holder);
		} else
		{
			holder = (MemoWordHolder) row.getTag();
		}

		MemoWord memoWord = data.get(position);

		String txtTitle = memoWord.wordValue;
		// Words longer than 15 characters are cut to their first 14 plus "...", so a 20-character
		// word shows as 17 characters; words of up to 15 characters are shown whole.
		if (txtTitle.length() > 15)
			txtTitle = txtTitle.substring(0, 14) + "...";

		holder.txtValue.setText(txtTitle);
		// This is the id the add button's listener parses back.
		holder.txtId.setText("" + memoWord._id);

		return row;
	}

	private boolean hasConnection()
	{
		// Returns true only when an active network exists and reports itself connected; a null
		// active network gives false.
		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected())
			return true;
		return false;
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class MemoWordHolder
	{
		TextView txtValue;
		ImageButton buttonAdd;
		TextView txtId;
	}
}
