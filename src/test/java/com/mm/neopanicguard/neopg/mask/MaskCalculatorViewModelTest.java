/*
 * Checks the calculator disguise's arithmetic by feeding key strings to the shared view model and
 * reading the TextView it writes results to.
 */
package com.mm.neopanicguard.neopg.mask;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calculator disguise's arithmetic: operands, chaining, percent and clear. */
@RunWith(RobolectricTestRunner.class)
public class MaskCalculatorViewModelTest {
  /**
   * One shared instance serves every test, so its pending operand and operator carry over unless
   * cleared.
   */
  private final MaskCalculatorViewModel calc = MaskCalculatorViewModel.INSTANCE;
  private TextView display;

  @Before
  public void setUp() {
    display = new TextView(RuntimeEnvironment.getApplication());
    // Clearing before each test gives it a fresh calculator, whatever the previous test left
    // behind.
    calc.onClear(display);
  }

  private void type(String... keys) {
    for (String k : keys) {
      // Exactly one digit character goes to appendDigit; operators, percent and equals all go to
      // operate.
      if (k.matches("\\d")) calc.appendDigit(display, k);
      else calc.operate(display, k);
    }
  }

  @Test
  public void chainsOperationsAndEquals() {
    type("1", "2", "+", "3", "\u00d7", "2", "=");
    // Operations chain left to right rather than by precedence: 12 + 3 gives 15, then × 2 gives
    // 30.
    assertEquals("30.0", display.getText().toString());
  }

  @Test
  public void percentDividesTheEnteredOperand() {
    type("5", "0", "+", "%");
    assertEquals("0.5", display.getText().toString());

    // Typed after an operator, the percent is of the operand being typed.
    calc.onClear(display);
    type("5", "0", "+", "1", "0", "%", "=");
    // Here 10 % becomes 0.1, so 50 + 0.1 = 50.1.
    assertEquals("50.1", display.getText().toString());
  }

  @Test
  public void clearStartsAFreshNumber() {
    type("7", "+");
    calc.onClear(display);
    // The clear dropped the pending 7 +, so only 4 - 1 counts.
    type("4", "-", "1", "=");
    assertEquals("3.0", display.getText().toString());
  }
}
