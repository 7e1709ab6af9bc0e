/*
 * Checks the validators used for logger input. Data-source factories are run through
 * PPLoggerValidationOperator.execute, which answers true or false. The list, map and pair
 * validators are called directly; validation returns null for valid input, or an error whose name
 * is that of the validator that failed.
 */
package jp.evvetro.android.logger.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

import jp.evvetro.android.logger.validation.factory.PPLoggerDataSourceValidatorFactory;
import jp.evvetro.android.logger.validation.factory.PPLoggerDataSourcesValidatorFactory;
import jp.evvetro.android.logger.validation.validator.PPLoggerHashMapValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerListValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerLongValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerPairValidator;

@RunWith(RobolectricTestRunner.class)
public class PPLoggerValidationOperatorTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final PPLoggerValidationOperator op = new PPLoggerValidationOperator();

	@Test
	public void dataSourceFactories() {
		PPLoggerDataSourcesValidatorFactory sources = new PPLoggerDataSourcesValidatorFactory();
		// "|"-separated known names pass. "gps|wi" fails because of the partial name "wi", and an
		// empty string, null and a Long fail as well.
		assertTrue(op.execute(ctx, sources, "location"));
		assertTrue(op.execute(ctx, sources, "gps|wifi"));
		assertFalse(op.execute(ctx, sources, "gps|wi"));
		assertFalse(op.execute(ctx, sources, ""));
		assertFalse(op.execute(ctx, sources, null));
		assertFalse(op.execute(ctx, sources, 1L));
		PPLoggerDataSourceValidatorFactory source = new PPLoggerDataSourceValidatorFactory();
		// The single-source factory accepts one name such as "auto" but rejects a list, and a null
		// context makes execute return false.
		assertTrue(op.execute(ctx, source, "auto"));
		assertFalse(op.execute(ctx, source, "gps|wifi"));
		assertFalse(op.execute(null, source, "auto"));
	}

	@Test
	public void containerValidators() {
		PPLoggerListValidator list = new PPLoggerListValidator("list");
		// The list must hold 1 to 2 elements, and each element goes to the long validator, so an
		// empty list and a three-element list both fail.
		list.setListElementMinimumRange(1);
		list.setListElementMaxRange(2);
		list.setElementValidator(new PPLoggerLongValidator("long"));
		assertNull(list.validation(Arrays.asList(1L, 2L)));
		assertNotNull(list.validation(Arrays.asList()));
		assertNotNull(list.validation(Arrays.asList(1L, 2L, 3L)));
		// Integer 2 is not a Long, so the element validator fails and the error is named "long"
		// rather than "list".
		assertEquals("long", list.validation(Arrays.asList(1L, 2)).getErrorName());
		assertNotNull(list.validation(Arrays.asList(1L, null)));
		assertNotNull(list.validation(null));

		PPLoggerHashMapValidator map = new PPLoggerHashMapValidator("map");
		// A map of at most one entry whose values must be Longs. A TreeMap with the same entry is
		// rejected, so the map's type is checked and not only its contents.
		map.setHashMapElementMaxRange(1);
		map.setValueValidator(new PPLoggerLongValidator("value"));
		HashMap<String, Object> m = new HashMap<>();
		m.put("a", 1L);
		assertNull(map.validation(m));
		assertNotNull(map.validation(new TreeMap<>(m)));
		m.put("a", "x");
		assertEquals("value", map.validation(m).getErrorName());

		PPLoggerPairValidator pair = new PPLoggerPairValidator("pair");
		pair.setSecondElementValidator(new PPLoggerLongValidator("second"));
		assertNull(pair.validation(new Pair<>("k", 1L)));
		// A null first element fails in the pair validator itself, while a non-Long second element
		// fails in the element validator named "second".
		assertEquals("pair", pair.validation(new Pair<>(null, 1L)).getErrorName());
		assertEquals("second", pair.validation(new Pair<>("k", "v")).getErrorName());
		// Once the first element is nullable, the same null-keyed pair passes.
		pair.setFirstElementNullable(true);
		assertNull(pair.validation(new Pair<>(null, 1L)));
	}
}
