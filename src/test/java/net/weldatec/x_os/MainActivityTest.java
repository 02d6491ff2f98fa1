package net.weldatec.x_os;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void start() {
    Phone phone = new Phone();
    phone.report("start");
    phone.step("Dock >");
    phone.step("BATTERY");
    phone.report("BATTERY");
  }
}
