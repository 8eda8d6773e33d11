/*
 * Binds the rows of a cursor to a list of circle members. newView inflates member_row. bindView
 * copies every column of the current row into a map, shows DisplayName, and loads an avatar image
 * saved under a name built from FollowerId, falling back to a default icon. When showDelete is
 * set, the delete button asks for confirmation and then calls deleteFollower on the API. On
 * success it asks the hosting MembersPage to reload.
 */
package com.veltatec.circo.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.FileUtil;

import java.util.HashMap;

public class MemberAdapter extends CursorAdapter {
	public static String MemberAdapterLog = "MemberAdapterLog";
	private TextView txtFollower;
	private Button btnDelete;
	private ImageView imgAvatar;
	private LayoutInflater inflater;
	private boolean showDelete;
	/**
	 * The map is reused for every row. Each bind overwrites the same column keys with the current
	 * row's values.
	 */
	private HashMap<String, String> values = new HashMap<String, String>();
	private AlertDialog deleteDialog;

	private Context context;

	public MemberAdapter(Context context, Cursor c, int flags, boolean showDelete) {
		super(context, c, flags);
		this.context = context;
		this.showDelete = showDelete;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.i(MemberAdapterLog, "custom cursoradapter");
	}

	private void bindComponent(View view) {
		txtFollower = (TextView) view.findViewById(R.id.txtFollower);
		imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
		btnDelete = (Button) view.findViewById(R.id.btnDelete);
	}

	/**
	 * Every column is read through getString, whatever its type.
	 */
	private void getColumnValues(Cursor cursor) {
		for (String c : cursor.getColumnNames()) {
			values.put(c, cursor.getString(cursor.getColumnIndex(c)));
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		bindComponent(view);

		getColumnValues(cursor);

		RelativeLayout layout = (RelativeLayout) view
				.findViewById(R.id.memberRow);

		Log.i(MemberAdapterLog, values.toString());
		txtFollower.setText(values.get("DisplayName"));
		final String followerId = values.get("FollowerId");
		final String circoId = values.get("CircoId");
		// The file name replaces each '+' in the follower id with '_'. Example: "+12" gives
		// "_12_avatar_circle_follower". The cursor must supply a non-null FollowerId.
		Bitmap bitmap = FileUtil.getImage(this.context, followerId.replace("+", "_")
				+ "_avatar_circle_follower");
		if (null != bitmap) {
			ImageView avatar = (ImageView) view.findViewById(R.id.imgAvatar);
			avatar.setImageBitmap(bitmap);
		} else {
			ImageView avatar = (ImageView) view.findViewById(R.id.imgAvatar);
			avatar.setImageResource(R.drawable.icn_setting_circo);
		}
		
		// showDelete is fixed for the adapter, so the hidden button never has to be shown again.
		if (!this.showDelete) {
			btnDelete.setVisibility(View.GONE);
		}else{
			// A new listener is set on every bind. It holds this row's circoId and followerId, so
			// a recycled view deletes the member it now shows.
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Only the "yes" button starts the API deletion.
								deleteMember(view, circoId, followerId);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// deleteDialog holds the dialog opened most recently.
								deleteDialog.dismiss();
								break;
							}
						}
					};

					AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(
							context);

					deleteDialogBuilder
							.setPositiveButton(
									context.getString(R.string.yes),
									dialogClickListener)
							.setNegativeButton(
									context.getString(R.string.no),
									dialogClickListener)
							.setMessage(
									context.getString(R.string.delete_msg));

					deleteDialog = deleteDialogBuilder.create();

					deleteDialog.show();
				}
			});
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.member_row, parent, false);
	}

	/**
	 * Searches row ids one by one. An id that is not found returns 0, which looks the same as the
	 * first row.
	 */
	public int getItemPosition(long id) {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			if (getItemId(i) == id) {
				return i;
			}
		}

		return 0;
	}

	private void deleteMember(final View v, final String circoId,
			final String followerId) {
		
		APIClient client = UserInfo.getAPIClient(context);

		client.deleteFollower(circoId, followerId, new APICallback(context, true) {
			@Override
			public void frontend() {
				Log();

				// The success path casts context to MembersPage, so deletion requires the adapter
				// to be created with that page as its context.
				if (getSucceeded()) {
					((MembersPage) context).updateMembers();
				} else {
					showErrorMsg(context);
				}
			}
		});

	}
}
