// Stand-in for the retry library's retrier of keyed tasks.
package com.garletia.anypoint.retry;

public interface RunnableRetrier<T> {
}
