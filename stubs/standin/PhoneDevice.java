/*
 * Stand-in keypad for the emulated phone: MicroEmulator 2.0.4 drops every character keyed into a
 * PHONENUMBER TextField, so no number could be typed for Send SMS. This device, given to the
 * emulator with "--device standin.PhoneDevice", is its default J2SEDevice with an input method that
 * lets digits, '+', '*' and '#' into such a field.
 */
package standin;

import javax.microedition.lcdui.TextField;

import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

public class PhoneDevice extends J2SEDevice {

    private final InputMethod inputMethod = new J2SEInputMethod() {
        protected char[] filterConstraints(char[] chars) {
            if ((inputMethodListener.getConstraints() & TextField.CONSTRAINT_MASK) != TextField.PHONENUMBER) {
                return super.filterConstraints(chars);
            }
            StringBuffer kept = new StringBuffer();
            for (int i = 0; i < chars.length; i++) {
                if (Character.isDigit(chars[i]) || "+*#".indexOf(chars[i]) >= 0) {
                    kept.append(chars[i]);
                }
            }
            return kept.toString().toCharArray();
        }
    };

    public InputMethod getInputMethod() {
        return inputMethod;
    }
}
