/*
 * Creates a new instance of the target class and copies matching bean properties into it through
 * Spring's BeanUtils, for one object or for a whole collection.
 */
package com.common.benaMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeanUtils;

/**
 * Copies the properties of the same name and a fitting type, the id included.
 */
public class BeanMapper {

    public static <T> T map(Object source, Class<T> target) {
        if (source == null) {
            return null;
        }
        // The target needs a constructor BeanUtils can call, so an interface or an abstract class
        // throws here.
        T result = BeanUtils.instantiateClass(target);
        BeanUtils.copyProperties(source, result);
        return result;
    }

    public static <T> List<T> mapList(Collection<?> source, Class<T> target) {
        List<T> result = new ArrayList<>();
        if (source != null) {
            // A null element maps to null, so the list can hold nulls; a null source collection
            // gives an empty list.
            source.forEach(v -> result.add(map(v, target)));
        }
        return result;
    }
}
