package com.jaltatia.mgmt.trust.notification;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records the services whose stores were changed, by event type, until they are handed on.
 */
public class TrustServiceEventListenerSupport
    implements TrustServiceEventListener
{
    /** the services changed, by event type */
    private final Map<TrustServiceEvent.Type, Set<String>> m_Services =
        new EnumMap<TrustServiceEvent.Type, Set<String>>(TrustServiceEvent.Type.class);

    /** {@inheritDoc} */
    @Override
    public synchronized void serviceUpdated(final TrustServiceEvent a_Event)
    {
        m_Services.computeIfAbsent(a_Event.getType(), type -> new LinkedHashSet<String>())
            .add(a_Event.getService());
    }

    /**
     * Hands back the services recorded for an event type and forgets them.
     *
     * @param a_Type the event type
     * @return the services changed since the last call, in the order first seen
     */
    public synchronized Collection<String> getServices(final TrustServiceEvent.Type a_Type)
    {
        final Set<String> services = m_Services.remove(a_Type);
        return (services == null) ? new LinkedHashSet<String>() : services;
    }
}
