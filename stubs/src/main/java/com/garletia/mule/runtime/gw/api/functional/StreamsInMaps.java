// Stand-in for the gateway runtime's stream helpers: collects map entries into a map with mapped values.
package com.garletia.mule.runtime.gw.api.functional;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class StreamsInMaps {

  public static <K, V, R> Collector<Map.Entry<K, V>, ?, Map<K, R>> mapWithValues(Function<Map.Entry<K, V>, R> valueMapper) {
    return Collectors.toMap(Map.Entry::getKey, valueMapper);
  }
}
