/*
 * Collects the metrics events that the fake platform model has received and decodes each raw JSON
 * string into EventDto objects, so tests can poll until the decoded list matches an expectation.
 * waitForEvents re-reads and re-decodes the whole raw queue on every probe attempt and keeps the
 * latest result in eventDtos. get and getMetadata read only that stored snapshot, so they return
 * empty lists until waitForEvents has run. hasEvents instead checks the raw queue directly,
 * without decoding.
 */
package com.garletia.anypoint.test.metrics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.garletia.anypoint.tests.infrastructure.CountProber;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.serialization.dto.EventDto;
import com.garletia.mule.runtime.gw.metrics.serialization.dto.EventMetadata;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.Assert;

public class EventsRetriever
{

    private final FakeApiModel fakeApiModel;
    /**
     * Replaced, not appended to, on every probe attempt, so it always holds the most recent full
     * decode of the queue.
     */
    private LinkedList<EventDto> eventDtos = new LinkedList<>();

    public EventsRetriever(FakeApiModel fakeApiModel)
    {
        this.fakeApiModel = fakeApiModel;
    }

    public EventsRetriever waitForEvents(int expectedSize)
    {
        // For example, waitForEvents(5) passes only once the decoded list holds exactly five
        // events, no more and no fewer.
        return waitForEvents(Matchers.hasSize(expectedSize));
    }

    public EventsRetriever waitForEvents(Matcher<Collection<?>> matcher)
    {
        check(() -> {
            // Assigned before the assertion, so even a failing attempt leaves the field holding
            // the latest decode.
            eventDtos = getEventDtos();
            Assert.assertThat(eventDtos, matcher);
        });
        return this;
    }

    public boolean hasEvents()
    {
        return !fakeApiModel.getMetricsEvents().isEmpty();
    }

    public LinkedList<Event> get()
    {
        LinkedList<Event> result = new LinkedList<>();
        eventDtos.forEach(eventDto -> {
            // Every event must carry this fixed organization id; one mismatch fails the whole call
            // with an AssertionError.
            Assert.assertThat(eventDto.getMetadata().getOrganizationId(), Matchers.is("18763a84-2c40-4988-a75c-164f0335b7b5"));
            result.add(eventDto.getProperties());
        });
        return result;
    }

    public LinkedList<EventMetadata> getMetadata()
    {
        LinkedList<EventMetadata> result = new LinkedList<>();
        eventDtos.forEach(eventDto -> result.add(eventDto.getMetadata()));
        return result;
    }

    private void check(Runnable asserter)
    {
        CountProber.descriptiveCountProber(100, asserter);
    }

    private LinkedList<EventDto> getEventDtos()
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            final LinkedList<EventDto> result = new LinkedList<>();
            // Copies the raw queue first so the loop works on a fixed list.
            List<String> rawQueue = ImmutableList.copyOf(fakeApiModel.getMetricsEvents());
            for (String value : rawQueue)
            {
                // Each raw string is a JSON array, so one queue entry can yield several events;
                // entries of two and three elements give five EventDto objects.
                result.addAll(Arrays.asList(mapper.readValue(value, EventDto[].class)));
            }
            return result;
        } catch (JsonProcessingException e)
        {
            // Wraps the checked parse failure so it can escape the Runnable passed to check.
            throw new RuntimeException(e);
        }
    }

}
