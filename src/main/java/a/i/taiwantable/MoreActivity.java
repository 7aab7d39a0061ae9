/*
 * Shows a grid filled by AppGridAdapter and replaces the usual Back behaviour. Both the Back key
 * and the navigation-back action start MainActivity and finish this screen.
 */
package a.i.taiwantable;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.GridView;

import app.table.TableBaseActivity;

public class MoreActivity extends TableBaseActivity
{
	GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		actionBar().setDisplayHomeAsUpEnabled(true);
		AppGridAdapter adapter = new AppGridAdapter(getApplicationContext());
		gridView = findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// Back opens MainActivity explicitly and finishes this screen. Returning true keeps
			// the key from the superclass, while other keys still reach it.
			case KeyEvent.KEYCODE_BACK:
			{
				Intent mainIntent = new Intent().setClass(MoreActivity.this,
														 MainActivity.class);
				startActivity(mainIntent);
				finish();

				return (true);
			}

			default:
				return (super.onKeyDown(keyCode,
										event));
		}
	}



	@Override
	public boolean onNavigateBack()
	{
		Intent mainIntent = new Intent().setClass(MoreActivity.this,
												 MainActivity.class);
		startActivity(mainIntent);
		finish();

		return (true);
	}



}
