/*
 * Fills leaderboard rows from RankingData: position, name and points, a country flag looked up by
 * resource name, and bronze, silver and golden badge counts. Rows are recycled through a view
 * holder kept in the row tag. Because of this recycling, every bind sets each color, image and
 * visibility again rather than relying on inflated defaults. The current user's row is picked out
 * by the me flag and drawn in lavaBlue.
 */
package com.obtatec.obtatec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtatec.obtatec.R;

import java.util.ArrayList;
import java.util.List;

public class RankingAdapter extends ArrayAdapter<RankingData>
{
	Context context;
	int layoutResourceId;
	/**
	 * Backing list read by getView; the same list is passed to the ArrayAdapter superclass.
	 */
	public List<RankingData> data = null;
	public List<RankingData> dataDaily = new ArrayList<RankingData>();
	public List<RankingData> dataMonthly = new ArrayList<RankingData>();
	public List<RankingData> dataTotal = new ArrayList<RankingData>();

	public RankingAdapter(Context context, int layoutResourceId, List<RankingData> objects)
	{
		super(context, layoutResourceId, objects);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		RankingDataHolder holder = null;

		if (row == null)
		{
			// Requires context to be an Activity for the layout inflater cast.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RankingDataHolder();
			holder.txtPosition = (TextView) row.findViewById(R.id.txtPosition);
			holder.txtName = (TextView) row.findViewById(R.id.txtName);
			holder.txtPoints = (TextView) row.findViewById(R.id.txtPoints);
			holder.imgBadge = (ImageView) row.findViewById(R.id.imgBadge);
			holder.imgFlag = (ImageView) row.findViewById(R.id.imgFlag);
			holder.txtBadgeBronze = (TextView) row.findViewById(R.id.txtBadgeBronze);
			holder.txtBadgeSilver = (TextView) row.findViewById(R.id.txtBadgeSilver);
			holder.txtBadgeGolden = (TextView) row.findViewById(R.id.txtBadgeGolden);
			holder.boxBronze = row.findViewById(R.id.boxBadgeBronze);
			holder.boxSilver = row.findViewById(R.id.boxBadgeSilver);
			holder.boxGolden = row.findViewById(R.id.boxBadgeGolden);

			row.setTag(holder);
		} else
		{
			holder = (RankingDataHolder) row.getTag();
		}

		RankingData rankingData = data.get(position);

		TextView txtPos = holder.txtPosition;
		TextView txtPoints = holder.txtPoints;
		TextView txtName = holder.txtName;

		// Other rows are reset to black because a recycled row may still carry lavaBlue from an
		// earlier user row.
		int txtColor = Color.BLACK;
		if (rankingData.me) txtColor = getContext().getResources().getColor(R.color.lavaBlue);

		txtPos.setText(rankingData.position);
		txtPoints.setText(rankingData.points);
		txtName.setText(rankingData.name);

		txtPos.setTextColor(txtColor);
		txtPoints.setTextColor(txtColor);
		txtName.setTextColor(txtColor);

		// Resolves the drawable by name at run time, so country code "PT-BR" looks up flag_pt_br;
		// getIdentifier returns 0 when no such drawable exists.
		holder.imgFlag.setImageResource(context.getResources().getIdentifier(rankingData.getFlagImageName(), "drawable", context.getPackageName()));

		// Each badge box is shown, with text such as "x3", only when its count is above zero.
		// Otherwise it is made INVISIBLE, which keeps its space in the layout. It is set on every
		// bind because recycled rows keep their last state.
		if (rankingData.bronze > 0)
		{
			holder.txtBadgeBronze.setText("x" + rankingData.bronze);
			holder.boxBronze.setVisibility(View.VISIBLE);
		}
		else
			holder.boxBronze.setVisibility(View.INVISIBLE);

		if (rankingData.silver > 0)
		{
			holder.txtBadgeSilver.setText("x" + rankingData.silver);
			holder.boxSilver.setVisibility(View.VISIBLE);
		}
		else
			holder.boxSilver.setVisibility(View.INVISIBLE);

		if (rankingData.golden > 0)
		{
			holder.txtBadgeGolden.setText("x" + rankingData.golden);
			holder.boxGolden.setVisibility(View.VISIBLE);
		}
		else
			holder.boxGolden.setVisibility(View.INVISIBLE);

		return row;
	}

	static class RankingDataHolder
	{
		TextView txtPosition;
		TextView txtPoints;
		TextView txtName;
		ImageView imgBadge;
		ImageView imgFlag;
		TextView txtBadgeBronze;
		TextView txtBadgeSilver;
		TextView txtBadgeGolden;
		View boxBronze;
		View boxSilver;
		View boxGolden;
	}
}
