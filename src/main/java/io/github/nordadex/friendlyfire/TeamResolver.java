/*
 * Reads team membership from another plugin's team manager through reflection and returns it as
 * plain strings. The constructor fetches the team manager once and binds three method handles to
 * it. resolve, knownTeams and teamSize call those handles and turn any failure into a neutral
 * result (no match, an empty set or zero) plus one severe log entry, shared through the warned
 * flag. Construction throws if any of the three methods is missing, so a built instance holds all
 * three handles.
 */
package io.github.nordadex.friendlyfire;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class TeamResolver {
    private final FriendlyFirePlugin plugin;
    private final MethodHandle getTeam;
    private final MethodHandle getTeams;
    private final MethodHandle getTeamSize;
    /**
     * Set on the first failure of any lookup, so repeated errors across all three methods log at
     * most one message.
     */
    private final AtomicBoolean warned = new AtomicBoolean();

    TeamResolver(FriendlyFirePlugin plugin, Plugin lifeHearts) throws ReflectiveOperationException {
        this.plugin = plugin;
        Method getTeamManager = lifeHearts.getClass().getMethod("getTeamManager");
        Object teamManager = getTeamManager.invoke(lifeHearts);
        if (teamManager == null) {
            throw new IllegalStateException("LifeHeartsPro returned no team manager");
        }

        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        this.getTeam = bind(lookup, teamManager, "getTeam",
                MethodType.methodType(String.class, Player.class),
                MethodType.methodType(String.class, Object.class));
        this.getTeams = bind(lookup, teamManager, "getTeams",
                MethodType.methodType(Set.class),
                MethodType.methodType(Object.class));
        this.getTeamSize = bind(lookup, teamManager, "getTeamSize",
                MethodType.methodType(int.class, String.class),
                MethodType.methodType(Object.class, Object.class));
    }

    /**
     * Finds the public method with the given parameter types on the target's runtime class and
     * fixes the target as receiver with bindTo. It then adapts the handle to the erased bridge
     * type. Each invokeExact call site must match that bridge exactly, which is why callers cast
     * arguments to Object and cast results back, and why the int from getTeamSize comes back
     * boxed.
     */
    private static MethodHandle bind(MethodHandles.Lookup lookup, Object target, String name, MethodType implementation,
                                     MethodType bridge) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(name, implementation.parameterArray());
        return lookup.unreflect(method).bindTo(target).asType(bridge);
    }

    TeamMatch resolve(Player attacker, Player victim) {
        try {
            String attackerTeam = normalize((String) getTeam.invokeExact((Object) attacker));
            String victimTeam = normalize((String) getTeam.invokeExact((Object) victim));
            // Team names are trimmed and compared without regard to case. A player with no team or
            // a blank one never matches, so two players without teams are not treated as
            // teammates.
            boolean sameTeam = attackerTeam != null && victimTeam != null && attackerTeam.equalsIgnoreCase(victimTeam);
            return new TeamMatch(true, sameTeam, attackerTeam, victimTeam);
        } catch (Throwable error) {
            warnOnce("Could not read team membership from LifeHeartsPro", error);
            // available set to false lets callers tell a failed lookup apart from two players on
            // different teams.
            return new TeamMatch(false, false, null, null);
        }
    }

    Set<String> knownTeams() {
        try {
            Object raw = getTeams.invokeExact();
            if (!(raw instanceof Iterable<?> iterable)) {
                return Set.of();
            }
            LinkedHashSet<String> result = new LinkedHashSet<>();
            for (Object team : iterable) {
                // Null or blank entries are dropped; LinkedHashSet keeps the source's iteration
                // order and removes duplicate names.
                if (team != null && !team.toString().isBlank()) {
                    result.add(team.toString());
                }
            }
            return result;
        } catch (Throwable error) {
            warnOnce("Could not list LifeHeartsPro teams", error);
            return Set.of();
        }
    }

    int teamSize(String team) {
        try {
            Object value = getTeamSize.invokeExact((Object) team);
            return value instanceof Number number ? number.intValue() : 0;
        } catch (Throwable error) {
            warnOnce("Could not read a LifeHeartsPro team size", error);
            return 0;
        }
    }

    private void warnOnce(String message, Throwable error) {
        if (warned.compareAndSet(false, true)) {
            plugin.getLogger().severe(message + "; team protection is failing closed: " + rootMessage(error));
        }
    }

    private static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getClass().getSimpleName() + ": " + current.getMessage();
    }

    private static String normalize(String team) {
        return team == null || team.isBlank() ? null : team.trim();
    }

    record TeamMatch(boolean available, boolean sameTeam, String attackerTeam, String victimTeam) {}
}
