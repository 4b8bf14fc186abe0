/*
 * Pages through the help images passed in the IMAGE_IDS extra, with previous and next buttons that
 * slide the new image in over the old one. IMAGE_POS holds the shown index. Both click handlers
 * move it, clamp it to the array bounds, and then set which side's button area is visible.
 * IMAGE_VIEW keeps the outgoing image at its scroll offset while NEXT_VIEW animates in with the
 * new one.
 */
package jp.cyroto.mayviewerlite.free.main.help;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.cyroto.mayviewerlite.free.R;

public class HelpViewerActivity extends Activity {

	int IMAGE_POS = 0;
	int[] IMAGE_IDS;
	ImageView IMAGE_VIEW;
	ImageView NEXT_VIEW;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.help_viewer_layout);

		// The extra must hold at least one id, since index 0 is read right below.
		IMAGE_IDS = getIntent().getIntArrayExtra("IMAGE_IDS");
		IMAGE_VIEW = (ImageView) findViewById(R.id.help_viewer_main_image);
		NEXT_VIEW = (ImageView) findViewById(R.id.help_viewer_next_image);

		IMAGE_VIEW.setImageResource(IMAGE_IDS[0]);
		NEXT_VIEW.setImageResource(IMAGE_IDS[0]);

		final LinearLayout left_ll = (LinearLayout)findViewById(R.id.help_viewer_left);
		final LinearLayout right_ll = (LinearLayout)findViewById(R.id.help_viewer_right);
		left_ll.setVisibility(View.GONE);
		// With a single image both navigation areas are hidden; with more, only the forward area
		// shows at the start.
		right_ll.setVisibility(IMAGE_IDS.length > 1 ? View.VISIBLE : View.GONE);

		final ImageButton before = (ImageButton)findViewById(R.id.help_viewer_before);
		before.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("NOW POS","---->" + IMAGE_POS);
				int last_pos = IMAGE_POS; // 今の画像の位置情報
				IMAGE_POS--;

				// Going back from 0 gives -1, which is clamped to 0 and skips the swap and the
				// animation.
				if( IMAGE_POS < 0 ){
					IMAGE_POS = 0;

				}else{
					ScrollView sv2 = (ScrollView)findViewById(R.id.help_viewer_scroll2);
					// The offset is read before any image changes, so the outgoing image can be
					// shown at the same scroll position.
					int slide_pos = sv2.getScrollY(); // 今のスクロール位置


					// ImageViewに適応、内部で再配置されスクロール位置がリセット
					// 元に戻す
					IMAGE_VIEW.setImageResource(IMAGE_IDS[last_pos]);


					ScrollView sv = (ScrollView)findViewById(R.id.help_viewer_scroll1);
					// スクロールの位置を戻す
					sv.scrollTo(0, slide_pos);

					NEXT_VIEW.setImageResource(IMAGE_IDS[IMAGE_POS]);
					// Starting 480 pixels to the left and ending at 0 slides the earlier image in
					// from the left over 500 ms.
					TranslateAnimation trans = new TranslateAnimation(-480, 0, 0, 0);
					trans.setDuration(500);
					NEXT_VIEW.startAnimation(trans);
				}

				// At the first image only the forward area shows; at any later index both areas
				// do.
				if (IMAGE_POS == 0){
					left_ll.setVisibility(View.GONE);
					right_ll.setVisibility(View.VISIBLE);

				}else {
					right_ll.setVisibility(View.VISIBLE);
					left_ll.setVisibility(View.VISIBLE);
				}
			}
		});

		ImageButton next = (ImageButton)findViewById(R.id.help_viewer_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("NOW POS","---->" + IMAGE_POS);
				int last_pos = IMAGE_POS; // 今の画像の位置情報
				IMAGE_POS++;

				// With four images, next at index 3 gives 4, which is clamped back to 3 with no
				// animation. From 0, next stores 0 as last_pos, puts image 0 in IMAGE_VIEW and
				// slides image 1 in from 480 pixels to the right.
				if(IMAGE_POS > IMAGE_IDS.length -1){
					IMAGE_POS = IMAGE_IDS.length -1;

				}else{
					ScrollView sv2 = (ScrollView)findViewById(R.id.help_viewer_scroll2);
					int slide_pos = sv2.getScrollY(); // 今のスクロール位置

					// ImageViewに適応、内部で再配置されスクロール位置がリセット
					// 元に戻す
					IMAGE_VIEW.setImageResource(IMAGE_IDS[last_pos]);

					ScrollView sv = (ScrollView)findViewById(R.id.help_viewer_scroll1);
					// スクロールの位置を戻す
					sv.scrollTo(0, slide_pos);

					NEXT_VIEW.setImageResource(IMAGE_IDS[IMAGE_POS]);
					TranslateAnimation trans = new TranslateAnimation(480, 0, 0, 0);
					trans.setDuration(500);
					NEXT_VIEW.startAnimation(trans);
				}

				// At the last index the forward area is hidden; otherwise both areas show.
				if( IMAGE_POS == IMAGE_IDS.length -1 ){
					right_ll.setVisibility(View.GONE);
					left_ll.setVisibility(View.VISIBLE);

				}else {
					right_ll.setVisibility(View.VISIBLE);
					left_ll.setVisibility(View.VISIBLE);
				}
			}
		});
	}

}
