/*
 * Shows the welcome screen. The second paragraph is built from five string resources joined by
 * single spaces, and only the Start_Training part is set in bold. Tapping the start-training
 * layout marks the application's user as the default user, saves it, opens MainActivity and
 * finishes this screen. Tapping the buy-now text hands a web address to whatever app handles
 * ACTION_VIEW. Views are looked up in onCreate after setContentView, and this activity is the
 * click listener for both.
 */
package com.renbevo.innerbalance.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.views.IBTextView;

public class WelcomePageActivity extends BaseActivity
implements View.OnClickListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome_page);

    txtBuyNow = findViewById(R.id.txtBuyNow);

    welcomeText2 = findViewById(R.id.welcome_text_2);
    // The separators must stay exactly one space, because the bold span's start offset below adds
    // 1 for the space after Welcome_Part2.
    String line = getResources().getString(R.string.Welcome_Part2) + " " +
                      getResources().getString(R.string.Start_Training) + " " +
                      getResources().getString(R.string.Welcome_Part3) + " " +
                      getResources().getString(R.string.Welcome_Part4) + " " +
                      getResources().getString(R.string.Welcome_Part5);

    // For example, if Welcome_Part2 has 10 characters and Start_Training has 14, the bold span
    // covers offsets 11 to 25, exclusive of 25.
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(line);
    // The bold range begins right after Welcome_Part2 and its space and runs for the length of the
    // Start_Training string, so it covers exactly that part.
    spannableStringBuilder.setSpan(
        new StyleSpan(Typeface.BOLD),
        getResources().getString(R.string.Welcome_Part2).length() + 1,
        getResources().getString(R.string.Welcome_Part2).length() + 1
            + getResources().getString(R.string.Start_Training).length(),
        Spanned.SPAN_INCLUSIVE_INCLUSIVE);

    welcomeText2.setText(spannableStringBuilder);
    start_training_ll = findViewById(R.id.start_training);

    txtBuyNow.setOnClickListener(this);
    start_training_ll.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    android.content.Intent intent;
    switch (view.getId()) {
      // Sets the default-user flag and saves it before MainActivity starts. finish() removes this
      // screen, so Back does not return to it.
      case R.id.start_training:
        ((IBApplication) getApplication()).user.isDefaultUser = true;
        ((IBApplication) getApplication()).user.save();
        intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        break;
      case R.id.txtBuyNow:
        // The URL is opened by an external app, and this activity stays in place underneath it.
        intent = new android.content.Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://shop.example/buy"));
        startActivity(intent);
        break;
      default:
        break;
    }
  }
  /**
   * These fields are assigned in onCreate and are only valid after setContentView has run.
   */
  IBTextView txtBuyNow;
  IBTextView welcomeText2;
  LinearLayout start_training_ll;
}
