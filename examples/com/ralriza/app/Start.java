package com.ralriza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.ralriza.stubs.FolderDocumentsProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts RalriZa here: MainActivity under Robolectric with the stand-ins of stubs/, driven from standard input
 * the way the page drives it. Each line is `METHOD ARG…` (a TinyNative bridge call; "quoted args" may hold spaces),
 * `pick FOLDER` / `cancel` (answers the folder picker), `choose FILE…` (the page's file input) or `wait EVENT`
 * (reads on once an event of that name has come).
 * Return values, events and toasts are printed as they come; at end of input it waits for pending work.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Harness app;
    private int printed;
    private int toasts;
    private int pending;
    private String waitingFor;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = new Harness();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        reader.start();
        while (reader.isAlive() || !lines.isEmpty() || pending > 0) {
            String line = waitingFor != null ? null : lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) handle(line);
            show();
        }
    }

    private void handle(String line) {
        List<String> words = new ArrayList<>();
        Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (word.find()) words.add(word.group(1) != null ? word.group(1) : word.group(2));
        if (words.isEmpty() || words.get(0).startsWith("#")) return;
        System.out.println("> " + line);
        try {
            call(words.get(0), words.subList(1, words.size()));
        } catch (Exception error) {
            System.out.println("! " + error);
        }
    }

    private void call(String name, List<String> args) throws Exception {
        if (name.equals("wait")) {
            waitingFor = args.get(0);
            return;
        }
        if (name.equals("pick") || name.equals("cancel")) {
            Intent tree = name.equals("pick") ? new Intent().setData(FolderDocumentsProvider.treeOf(new File(args.get(0)).getAbsoluteFile())) : null;
            app.answer(name.equals("pick") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, tree);
            return;
        }
        if (name.equals("choose")) {
            shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web,
                    uris -> System.out.println("= " + Arrays.toString(uris)), null);
            Intent result = new Intent();
            for (String path : args) {
                Uri uri = Uri.fromFile(new File(path).getAbsoluteFile());
                if (result.getClipData() == null) result.setClipData(ClipData.newRawUri("", uri));
                else result.getClipData().addItem(new ClipData.Item(uri));
            }
            app.answer(args.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            return;
        }
        for (Method method : MainActivity.Bridge.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) continue;
            Object[] values = args.toArray();
            for (int index = 0; index < values.length; index++) {
                if (method.getParameterTypes()[index] == int.class) values[index] = Integer.parseInt(args.get(index));
            }
            if (name.equals("terminalInstall") || name.equals("terminalExec") || name.equals("saveText")) pending++;
            Object value = method.invoke(app.bridge, values);
            if (value != null) System.out.println("= " + value);
            return;
        }
        System.out.println("! 没有这个调用：" + name + "/" + args.size());
    }

    private void show() {
        app.pump();
        for (; printed < app.events.size(); printed++) {
            JSONObject event = app.events.get(printed);
            System.out.println("event " + event);
            if (event.optString("event").equals(waitingFor)) waitingFor = null;
            if (Arrays.asList("installed", "error", "exec").contains(event.optString("event"))) pending--;
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            String text = ShadowToast.getTextOfLatestToast();
            System.out.println("toast " + text);
            if (text.startsWith("已保存") || text.startsWith("保存失败")) pending--;
        }
    }
}
