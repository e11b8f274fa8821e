/*
 * Keeps its own back stack of activity controllers, with the top at the end. open pushes the
 * activity an intent names after pausing and stopping the one below, and settle pops finishing
 * activities and restarts the one beneath. Each step goes through run to act on the top activity,
 * then through show, which settles first and then draws and prints the screen. Views are found by
 * walking only the visible view tree in order, so labels and checkbox indexes refer to what is on
 * screen.
 */
package com.garbelio.CSync;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Android host's part only. It puts the contacts stand-in in place of the
 * phone's contacts provider, launches the manifest's launcher activity, then carries out the steps
 * of the "steps" property one by one. After each step it prints what the screen shows and saves a
 * screenshot under target/start/.
 *
 * Steps, separated by ';': contact:NAME=NUMBER,NUMBER (a phone contact), click:TEXT (the view
 * showing TEXT), type:HINT=TEXT (the field with that hint), tick:N (the N-th checkbox on the
 * screen, from 0), menu:ID (the options item with that id name), back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The back stack: the last controller is the top activity that current() returns.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The toast text printed last, kept so a toast that is still the latest is not printed again.
     */
    private CharSequence lastToast;
    /**
     * Counts saved screenshots, to number their file names.
     */
    private int screenshots;

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        show("launch");
        // An unset property gives one empty step, which is skipped, so only the launch screen is
        // shown.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                run(step.trim());
                show(step.trim());
            }
        }
    }

    private Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) throws ClassNotFoundException {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the new activity through create, start and resume.
        stack.add(Robolectric.buildActivity(screen, intent).setup());
    }

    private void run(String step) throws Exception {
        // The argument is everything after the first colon: "type:Email=a:b" gives "Email=a:b". A
        // step without a colon gets an empty argument.
        String argument = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("contact:")) {
            // "contact:Ann=111,222" yields name Ann with numbers 111 and 222; without '=' the
            // contact gets no numbers.
            String[] parts = argument.split("=", 2);
            TestSupport.addPhoneContact(parts[0], parts.length > 1 ? parts[1].split(",") : new String[0]);
        } else if (step.startsWith("click:")) {
            // Matches TextView and its subclasses, such as Button, by the text they show.
            find(current().getWindow().getDecorView(), argument, TextView.class, false).performClick();
        } else if (step.startsWith("type:")) {
            String[] parts = argument.split("=", 2);
            ((EditText) find(current().getWindow().getDecorView(), parts[0], EditText.class, true)).setText(parts[1]);
        } else if (step.startsWith("tick:")) {
            List<View> boxes = new ArrayList<>();
            collect(current().getWindow().getDecorView(), CheckBox.class, boxes);
            // The index counts only checkboxes currently shown, in view-tree order.
            boxes.get(Integer.parseInt(argument)).performClick();
        } else if (step.startsWith("menu:")) {
            // Turns an id name such as choose_option into its resource id in the app's package.
            shadowOf(current()).clickMenuItem(current().getResources().getIdentifier(argument, "id", current().getPackageName()));
        } else if (step.equals("back")) {
            current().onBackPressed();
        } else {
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /** Lets the screens' workers finish, following the activities they start and finish. */
    private void settle() throws Exception {
        // Runs at most 50 rounds. Each round advances the main looper's clock by 20 ms and then
        // sleeps 20 ms of real time so worker threads can post. Each round handles one event: an
        // explicit intent pushes its activity, an implicit one is only printed, and otherwise a
        // finishing top is destroyed and the one beneath is restarted and resumed.
        for (int i = 0; i < 50 && !stack.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(current()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
            } else if (next != null) {
                System.out.println("  sent " + next.getAction() + " " + next.getType() + " " + next.getExtras());
            } else if (current().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
            Thread.sleep(20);
        }
    }

    private void show(String step) throws Exception {
        settle();
        if (stack.isEmpty()) {
            System.out.println("== after " + step + ": the app is closed");
            return;
        }
        View decor = current().getWindow().getDecorView();
        // Files are numbered in the order they are shown; for example, the third is
        // 03-FeedActivity.png.
        File png = new File("target/start/" + String.format("%02d", ++screenshots) + "-" + current().getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== after " + step + ": " + current().getClass().getSimpleName() + " (" + png + ")");
        // Compares toasts by reference, so a toast that is still the latest from an earlier step
        // is not printed twice.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() != lastToast) {
            lastToast = ShadowToast.getTextOfLatestToast();
            System.out.println("  toast: " + lastToast);
        }
        List<View> texts = new ArrayList<>();
        collect(decor, TextView.class, texts);
        for (View view : texts) {
            TextView text = (TextView) view;
            // Shows the text, else the hint in parentheses, else nothing. Checkboxes get [x] or [
            // ] and are printed even when unlabelled.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (view instanceof CheckBox) {
                shown = (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + shown;
            }
            if (!shown.trim().isEmpty() || view instanceof CheckBox) {
                System.out.println("  " + shown.trim().replace("\n", " / "));
            }
        }
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        // A view that is not shown ends the walk for its whole subtree, so hidden branches are
        // never searched or printed.
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static View find(View root, String label, Class<?> type, boolean byHint) {
        List<View> views = new ArrayList<>();
        collect(root, type, views);
        for (View view : views) {
            CharSequence shown = byHint ? ((TextView) view).getHint() : ((TextView) view).getText();
            // The first view in tree order whose trimmed text or hint equals the label, ignoring
            // case, wins.
            if (shown != null && shown.toString().trim().equalsIgnoreCase(label)) {
                return view;
            }
        }
        throw new IllegalArgumentException("Nothing on the screen shows " + label);
    }
}
