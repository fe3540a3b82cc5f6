/*
 * Checks that the default TypeConverter turns "12" into Integer 12, and throws ELException for
 * "abc", which has no integer value.
 */
package de.odysseus.nocode.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.el.ELException;

import org.junit.jupiter.api.Test;

class TypeConverterTest {

    @Test
    void convertsByElRulesAndRefusesWhatCannotConvert() {
        assertEquals(Integer.valueOf(12), TypeConverter.DEFAULT.convert("12", Integer.class));
        assertThrows(ELException.class, () -> TypeConverter.DEFAULT.convert("abc", Integer.class));
    }
}
