// The start: plays the Android host's part for this keyguard under Robolectric. It installs the
// stand-ins with the device state given on the command line, delivers the given broadcast to the
// receiver that the manifest declares, runs the service starts that the app asks for, and saves
// what the keyguard window shows as a PNG, printing the security view's class and its heading.
// Run it with the README's command:
//   --shared on|off  --lock none|pin:SECRET|password:SECRET|pattern:CELLS|fingerprint:BACKUP
//   --broadcast ACTION  --png FILE      (CELLS: cell numbers 0-8, e.g. 0,1,2,5)

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;
import com.sec.enterprise.knox.shareddevice.keyguard.SharedDeviceKeyguardSecurityView;

import firmware.host.KeyguardHost;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric runs run() as a JUnit test so the Android classes work on a plain JVM; NATIVE
 * graphics mode makes window.draw put real pixels into the bitmap that becomes the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyguardStart {

    /**
     * JUnitCore calls run() with no arguments, so main passes the options as system properties:
     * "--lock pin:1234" becomes start.lock=pin:1234, and a last argument without a value is
     * dropped because the loop needs i + 1 inside args.
     */
    public static void main(String[] args) {
        for (int i = 0; i + 1 < args.length; i += 2) {
            // Only a leading "--" is stripped, so "lock pin:1234" sets the same property.
            System.setProperty("start." + args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Result result = JUnitCore.runClasses(KeyguardStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 1 only when run() failed or threw, with the traces already on stderr; a
        // run that shows no keyguard still exits 0.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyguardHost host = new KeyguardHost(app);
        // Shared-device mode is on when --shared is not given; any value other than exactly "on",
        // such as "ON", turns it off.
        host.enterprise.getEnterpriseSharedDevicePolicy()
                .setSharedDeviceEnabled("on".equals(System.getProperty("start.shared", "on")));
        // The limit of 2 keeps colons inside the secret ("password:a:b" gives a:b); a kind with no
        // colon, such as "pin", leaves no lock[1], and reading it throws, failing the run.
        String[] lock = System.getProperty("start.lock", "none").split(":", 2);
        switch (lock[0]) {
            case "pin":
                host.lockSettings.saveLockPassword(lock[1], null,
                        DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 0);
                break;
            case "password":
                host.lockSettings.saveLockPassword(lock[1], null,
                        DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, 0);
                break;
            case "pattern":
                // Cells are numbered row by row on the 3x3 grid: 5 is row 5 / 3 = 1, column 5 % 3
                // = 2, so "0,1,2,5" is the top row and then the middle right cell. Spaces around
                // numbers are trimmed; a non-number throws NumberFormatException.
                List<LockPatternView.Cell> cells = new ArrayList<>();
                for (String n : lock[1].split(",")) {
                    int cell = Integer.parseInt(n.trim());
                    cells.add(LockPatternView.Cell.of(cell / 3, cell % 3));
                }
                host.lockSettings.saveLockPattern(cells, 0);
                break;
            case "fingerprint":
                host.lockSettings.saveLockPassword(lock[1], null, 397312, 0);
                break;
            // "none" and any unknown kind save no lock.
            default:
                break;
        }
        host.broadcast(new Intent(System.getProperty("start.broadcast",
                "com.sec.enterprise.knox.shareddevice.keyguard.screenOn")));

        // A missing window and a window without the security view both end the run normally, with
        // no PNG written.
        View window = host.keyguardWindow();
        SharedDeviceKeyguardSecurityView view = window == null ? null : find(window);
        if (view == null) {
            System.out.println("no keyguard shown");
            return;
        }
        // A null heading prints as empty text after the colon.
        TextView heading = view.getHeading1();
        System.out.println(view.getClass().getSimpleName() + ": "
                + (heading == null ? "" : heading.getText()));

        int width = 1080;
        int height = 1920;
        // Measuring with EXACTLY fixes the window at 1080 by 1920 whatever its own size rules are;
        // layout must follow measure and come before draw, or the views have no bounds to draw
        // into.
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/keyguard.png");
        // FileOutputStream does not create folders, so the default target/keyguard.png needs an
        // existing target folder or the run fails; PNG is lossless, so the quality of 100 has no
        // effect.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
    }

    /**
     * Depth-first in child order: the view itself is checked first, then each child's whole
     * subtree, so the first match is returned, and null only when there is none.
     */
    private static SharedDeviceKeyguardSecurityView find(View v) {
        if (v instanceof SharedDeviceKeyguardSecurityView) {
            return (SharedDeviceKeyguardSecurityView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                SharedDeviceKeyguardSecurityView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
