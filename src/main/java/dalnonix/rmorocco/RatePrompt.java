/*
 * Decides when to ask the user for a rating and runs the follow-up dialogs. The constructor sets a
 * shared delay. showRateDialogIfDue then records the time of its first call in private preferences
 * and, once the delay has passed, shows a like/dislike dialog. Liking leads to a store prompt and
 * disliking to a feedback prompt. Each answer either sets a done flag that stops all later
 * prompts, or resets the start time so the delay begins again.
 */
package dalnonix.rmorocco;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

class RatePrompt{

    private static final String STATION_NAME = "Radio Osterreich";
    private static final String APP_PACKAGE = "dalnonix.rmorocco";

    /**
     * Static, so a RatePrompt must be constructed before showRateDialogIfDue is called; until then
     * the delay is zero and the dialog is due on the first call.
     */
    private static int delayHours;


    RatePrompt(int hours){
        delayHours = hours;
    }


    static void showRateDialogIfDue(Context context){


        // Each preference file and key name ends with the part of the package name after its ".r",
        // so every read and write here must build its names the same way to find the same entries.
        SharedPreferences prefs = context.getSharedPreferences("var120" + APP_PACKAGE.split("\\.r")[1], Context.MODE_PRIVATE);
        boolean isClicked = prefs.getBoolean("var400" + APP_PACKAGE.split("\\.r")[1], false);
        if (isClicked) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Zero means no start time is stored yet, so the first call stores the current time and
        // the countdown starts from that check.
        Long firstTimeMillis = prefs.getLong("var401" + APP_PACKAGE.split("\\.r")[1], 0);
        if (firstTimeMillis == 0) {
            firstTimeMillis = System.currentTimeMillis();
            editor.putLong("var401" + APP_PACKAGE.split("\\.r")[1], firstTimeMillis);
        }

        // The multiplication is done in int arithmetic: for example, 72 hours gives 259,200,000
        // ms. Above 596 hours the product no longer fits in an int.
        if (System.currentTimeMillis() >= (firstTimeMillis + delayHours * 60 * 60 * 1000)) {
            // This call only builds and shows the dialog. The button handlers run later, reuse
            // this same editor and commit their own changes.
            showRateDialog(context, editor);
        }
        // Saves the start time written above; this runs before any dialog button can be pressed.
        editor.apply();
    }


    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {


        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.prompt_1, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(dialogLayout);
        // Not cancelable, so the user must pick one of the buttons; pressing back or tapping
        // outside does not dismiss the dialog.
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        Button likeButton = dialogLayout.findViewById(R.id.like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first dialog closes before the second one opens, so at most one prompt is on
                // screen at a time.
                alertD.cancel();


                View dialogLayout = LayoutInflater.from(context).inflate(R.layout.prompt_2, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(dialogLayout);
                alertDialogBuilder.setCancelable(false);
                final AlertDialog dialog = alertDialogBuilder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                Button goplayButton = dialogLayout.findViewById(R.id.goplay);
                goplayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                        // Opens the store listing for this package, then sets the done flag so the
                        // prompt never appears again.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                + APP_PACKAGE)));

                        if (editor != null) {
                            editor.putBoolean("var400" + APP_PACKAGE.split("\\.r")[1], true);
                            editor.commit();
                        }
                    }
                });

                Button nogoplayButton = dialogLayout.findViewById(R.id.nogoplay);
                nogoplayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                        if (editor != null) {
                            // Declining resets the start time to now, so the whole delay must pass
                            // again before the next prompt.
                            editor.putLong("var401" + APP_PACKAGE.split("\\.r")[1], System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                });


                dialog.show();
            }
        });


        Button dislikeButton = dialogLayout.findViewById(R.id.dislike);
        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.cancel();


                LayoutInflater inflater = LayoutInflater.from(context);
                View dialogLayout = inflater.inflate(R.layout.prompt_3, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(dialogLayout);
                alertDialogBuilder.setCancelable(false);
                final AlertDialog dialog = alertDialogBuilder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                Button sendButton = dialogLayout.findViewById(R.id.send);
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                        // The done flag is set before the mail chooser opens, so the prompt stays
                        // gone even if sending fails or the user abandons it.
                        if (editor != null) {
                            editor.putBoolean("var400" + APP_PACKAGE.split("\\.r")[1], true);
                            editor.commit();
                        }

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Suggestions about " + STATION_NAME);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "I suggest the following improvements: \n _ ");
                        try {
                            context.startActivity(Intent.createChooser(emailIntent, "Send mail with GMAIL"));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                Button notsendButton = dialogLayout.findViewById(R.id.notsend);
                notsendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                        if (editor != null) {
                            // Declining to send feedback also ends prompting for good, unlike
                            // declining the store prompt.
                            editor.putBoolean("var400" + APP_PACKAGE.split("\\.r")[1], true);
                            editor.commit();
                        }
                    }
                });


                dialog.show();
            }
        });


        alertD.show();
    }
}
