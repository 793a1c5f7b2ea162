/*
 * Walks every nested class of R and every field in it, resolving each id to a name through the
 * app's resources. Any id that resolves must name its own type and field. Ids that are not shipped
 * throw NotFoundException and are skipped. The final assert shows that at least one id was
 * actually checked.
 */
package com.dravitor.prayertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** An unpinned resource silently takes another's id: each shipped one must carry R.java's. */
	@Test
	public void everyShippedResourceHasItsIdInR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int shipped = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getDeclaredFields()) {
				String name;
				try {
					name = res.getResourceName(field.getInt(null));
				} catch (Resources.NotFoundException notShipped) {
					continue;
				}
				assertEquals("com.dravitor.prayertime:" + type.getSimpleName() + "/" + field.getName(), name);
				shipped++;
			}
		}
		assertTrue(shipped > 0);
	}
}
