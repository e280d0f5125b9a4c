/*
 * Checks that a freshly created Phone reports state 9 once toMainMenu has run.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {

    @Test
    public void bootReachesTheMainMenu() {
        Phone p = new Phone();
        p.toMainMenu();
        assertEquals(9, p.state());
    }
}
