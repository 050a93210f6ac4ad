package com.sylatix.enterprise.application.security.core.converter;

import java.text.ParseException;

/**
 * The interface for converting incoming data into specified types.
 *
 * @param <S> input type.
 * @param <T> output type.
 */
public interface Converter<S, T> {

    /**
     * The convert method.
     *
     * @param source the input.
     * @return output.
     * @throws ParseException parse exception.
     */
    T convert(S source) throws ParseException;
}
