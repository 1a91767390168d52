/*
 * Builds short text memories from a ledger of observations by running each rule of a learn profile
 * in turn. The rules share state through compute. Base rules fill the bases map that later
 * selections use to exclude observations near a base. Entity rules record every folded entity name
 * they see, attribute and list rules record which folded values they spoke of, and list rules read
 * the texts of all memories made before them. Base detection votes named places into distance or
 * name clusters and keeps the heaviest cluster. The other rules select observations, count and
 * rank values, and render templates through helpers that join lists, span years and map raw values
 * to labels.
 */
package io.pelralix.memory.learn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Turns a ledger of observations into short memories, following the rules of a learn profile.
 *
 * <p>Each rule is one of four kinds: a base rule finds a home base by clustering named places, an entity
 * rule speaks of repeated, grouped, outlying and other entities, an attribute rule speaks of the values of
 * one field, and a list rule lists distinct values. Every memory carries the kind and the topic of the rule
 * that produced it. At most {@code maxRollups} memories are kept, in the order they were made.
 */
public final class Rollups
{
    /**
     * Holds only static members, so it is never instantiated.
     */
    private Rollups() {}

    /** Prefix of every memory topic. */
    public static final String TOPIC_PREFIX = "learn:";

    /** English month names, January first. */
    static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December"};

    /** A written rollup. */
    public record Memory(String topic, String text, String kind, String rule) {}

    /** A persona base. */
    public record Base(String area, String town, String country, Double lat, Double lon,
                       Set<String> names, double radius)
    {
    }

    /** Everything worth keeping from the ledger. */
    public record Result(
            List<Memory> memories, Map<String, Base> bases, List<Observation> ledger,
            Set<String> entities, Map<String, String> named)
    {
        /** Whether a rollup rule produced a memory. */
        public boolean has(String ruleTopic)
        {
            // Matches the bare rule topic kept in each memory, so a rule that made several
            // memories answers true if any one of them survived the cap.
            for (var m : memories)
                if (m.rule().equals(ruleTopic))
                    return true;
            return false;
        }

        /** All memory texts, each followed by a pipe. */
        public String said()
        {
            // The separator follows every text, the last one included, and an empty result gives
            // an empty string.
            var sb = new StringBuilder();

            for (var m : memories)
                sb.append(m.text()).append(" | ");

            return sb.toString();
        }
    }

    /**
     * Applies every rule of the profile in order and caps the memories at the profile's maximum.
     */
    public static Result compute(LearnProfile profile, List<Observation> ledger, String referenceDate)
    {
        var out     = new ArrayList<Memory>();
        var bases   = new LinkedHashMap<String, Base>();
        var entities = new LinkedHashSet<String>();
        var named   = new LinkedHashMap<String, String>();

        // Rules run in profile order, and that order matters. A selection can only exclude
        // observations near a base that an earlier base rule already found, and a list rule only
        // sees memories already in out.
        for (var rule : profile.rules())
        {
            switch (rule)
            {
                case LearnProfile.BaseRule b ->
                {
                    // A null base adds no memory and no map entry, so later selections naming this
                    // topic find no base and exclude nothing.
                    var base = base(profile, b, ledger);

                    if (base != null)
                    {
                        // The base is keyed by the rule topic, which is the name selections give
                        // in excludeNearBase.
                        bases.put(b.topic(), base);

                        var vars = new HashMap<String, String>();

                        vars.put("area", base.area());
                        vars.put("town", base.town());
                        vars.put("country", base.country());

                        // The memory topic carries the prefix, while the last field keeps the bare
                        // rule topic that Result.has compares against.
                        out.add(new Memory(TOPIC_PREFIX + b.topic(),
                                Template.render(b.text(), vars), b.kind(), b.topic()));
                    }
                }
                case LearnProfile.EntityRule e ->
                    out.addAll(entity(profile, e, ledger, bases, referenceDate, entities));

                case LearnProfile.AttributeRule a ->
                    out.addAll(attribute(profile, a, ledger, bases, referenceDate, named));

                case LearnProfile.ListRule l ->
                {
                    // Receives the memories made so far so the list can skip values those memories
                    // already mention.
                    var m = list(profile, l, ledger, bases, referenceDate, out, named);

                    if (m != null)
                        out.add(m);
                }
            }
        }

        // Keep only the first maxRollups memories.
        var capped = out.size() > profile.maxRollups() ? out.subList(0, profile.maxRollups()) : out;

        // Capping happens only after all rules ran, so later rules still saw memories that are
        // dropped here. The result holds unmodifiable copies of the collections.
        return new Result(List.copyOf(capped), Map.copyOf(bases), ledger, Set.copyOf(entities), Map.copyOf(named));
    }
    
    /**
     * One named place from one observation, with the weight, role, index and country of its signal.
     */
    private static final class Vote { final String name, key; final Double lat,lon; final int weight, signal;
        /**
         * key is the folded name, used for clustering and name matching. signal is the index of
         * the producing signal in the rule, used by the strength check.
         */
        final String role, country; Vote(String n,Double la,Double lo,int w,String r,int s,String co)
        { name=n; key=Observation.fold(n); lat=la;lon=lo;weight=w;role=r;signal=s;country=co; } }

    /**
     * Returns null when no cluster has positive total weight, or when the winning cluster has no
     * signal that meets both its count and share thresholds.
     */
    static Base base(LearnProfile profile, LearnProfile.BaseRule rule, List<Observation> ledger)
    {
        // 1) One vote per named point of every matching observation; coordinates only when both are present.
        var votes = new ArrayList<Vote>();
        // observed[s] counts every ledger observation of signal s's type, whether or not it cast a
        // vote, and serves as the denominator for minShare.
        var observed = new int[rule.signals().size()];

        for (var s = 0; s < rule.signals().size(); s++)
        {
            var sig = rule.signals().get(s);

            for (var o : ledger)
            {
                if (!o.type().equals(sig.observation()))
                    continue;

                observed[s]++;

                for (var p : sig.points())
                {
                    var name = o.text(p.name());
                    // A blank name casts no vote, but the observation has already been counted in
                    // observed.
                    if (name == null || name.isBlank()) continue;

                    var lat = p.lat() == null ? null : o.number(p.lat());
                    var lon = p.lon() == null ? null : o.number(p.lon());
                    // A half-present coordinate pair is discarded, so each vote is either fully
                    // located or matched by name only.
                    if (lat == null || lon == null) { lat = null; lon = null; }

                    votes.add(new Vote(name, lat, lon, sig.weight(), sig.role(),
                            s, sig.country() == null ? null : o.text(sig.country())));
                }
            }
        }

        // 2) Cluster the votes by distance, or by name when coordinates are missing.
        var clusters = new ArrayList<List<Vote>>();

        // This is a greedy single pass: each vote joins the first cluster it is near, and clusters
        // never merge later, so the grouping depends on signal order and then ledger order.
        for (var v : votes)
        {
            List<Vote> home = null;

            for (var c : clusters)
                if (near(c, v, rule.radiusKm())) { home = c; break; }

            if (home == null) { home = new ArrayList<>(); clusters.add(home); }

            home.add(v);
        }
        
        // 3) The cluster with the highest total weight wins.
        List<Vote> best = null; int bestScore = 0;
        
        // The score starts at zero and must be strictly exceeded. Ties keep the earlier cluster,
        // and clusters whose weights sum to zero or less never win, which leaves best null.
        for (var c : clusters)
        {
            var score = 0;
            for (var v : c) score += v.weight;

            if (score > bestScore) { bestScore = score; best = c; }
        }

        if (best == null) return null;
        
        // 4) At least one signal must be strong enough within the winning cluster.
        var strong = false;
        for (var s = 0; s < rule.signals().size() && !strong; s++)
        {
            var sig = rule.signals().get(s);
            var n = 0;
            for (var v : best) if (v.signal == s) n++;

            // For example, with observed 10, minShare 0.3 and minCount 2, the cluster needs at
            // least 3 votes from this signal. With observed 0, the max keeps the share threshold
            // at minShare itself. A signal with several points can cast more than one vote per
            // observation.
            strong = n >= sig.minCount() && n >= sig.minShare() * Math.max(1, observed[s]);
        }
        if (!strong) return null;

        // 5) The naming; a town equal to the area is dropped.
        var area = topName(best, "area");
        var town = topName(best, "town");

        // With no area vote, the town is promoted to area. The base then has an area whenever the
        // cluster has a town vote.
        if (area == null) { area = town; town = null; }
        // Compared in folded form, so the same place written with different case or accents is not
        // kept twice.
        if (town != null && Observation.fold(town).equals(Observation.fold(area))) town = null;

        // 6) The center: the coordinates of the area's own vote, else of any located vote.
        Double lat = null, lon = null;
        // Prefers the coordinates of a vote naming the area itself, then falls back to the first
        // located vote in the cluster. Both stay null when no vote was located.
        for (var v : best)
            if (v.lat != null && Observation.fold(area).equals(v.key))
                { lat = v.lat; lon = v.lon; break; }

        if (lat == null)
            for (var v : best)
                if (v.lat != null) { lat = v.lat; lon = v.lon; break; }

        // 7) Every name in the cluster and the most weighted country.
        var countries = new LinkedHashMap<String, Integer>();
        var names = new LinkedHashSet<String>();

        for (var v : best)
        {
            // Folded keys are stored, so nearBase folds the name it is asked about before looking
            // it up.
            names.add(v.key);
            if (v.country != null) countries.merge(v.country, v.weight, Integer::sum);
        }

        // top gives null for the country when no vote carried one.
        return new Base(area, town, top(countries), lat, lon, Set.copyOf(names), rule.radiusKm());
    }
    
    /** A vote belongs to a cluster by distance to the cluster's first located vote, or, lacking coordinates,
     * by sharing a name with one of its votes.
     */
    private static boolean near(List<Vote> cluster, Vote v, double radiusKm)
    {
        // Distance is always measured from the first located vote, not from a cluster centre, so
        // every located member lies within the radius of that one point.
        Vote anchor = null;
        for (var c : cluster) if (c.lat != null) { anchor = c; break; }

        if (anchor != null && v.lat != null)
            return km(anchor.lat, anchor.lon, v.lat, v.lon) <= radiusKm;

        // Reached when the cluster or the vote lacks coordinates. An unlocated vote can join a
        // located cluster by name, and a located vote can join an unlocated cluster by name.
        for (var c : cluster) if (c.key.equals(v.key)) return true;

        return false;
    }
    
    /** The most weighted name of one role (area/town) inside one cluster, as first written.
     */
    private static String topName(List<Vote> votes, String role)
    {
        // Weights are summed per folded key, and the first spelling seen is kept for display.
        // Votes of other roles are ignored, and the result is null when none match.
        Map<String, Integer> by = new LinkedHashMap<>();
        var display = new HashMap<String, String>();
        
        for (var v : votes)
        {
            if (!v.role.equals(role)) continue;
            by.merge(v.key, v.weight, Integer::sum);
            display.putIfAbsent(v.key, v.name);
        }
        var k = top(by);
        
        return k == null ? null : display.get(k);
    }

    /** The key with the highest count, the first one on ties, or null for an empty map.
     */
    static <K> K top(Map<K, Integer> counts)
    {
        // Starting at MIN_VALUE lets any count, even a negative one, replace the start. The strict
        // comparison keeps the first key in iteration order on ties.
        K best = null; var n = Integer.MIN_VALUE;

        for (var e : counts.entrySet())
            if (e.getValue() > n) { n = e.getValue(); best = e.getKey(); }

        return best;
    }

    /** The great-circle distance in kilometres between two points.
     */
    public static double km(double lat1, double lon1, double lat2, double lon2)
    {
        var r1 = Math.toRadians(lat1); var r2 = Math.toRadians(lat2);
        var dLat = Math.toRadians(lat2 - lat1); var dLon = Math.toRadians(lon2 - lon1);
        
        // This is the haversine term: squared half-chord between the points on a unit sphere.
        var h = Math.sin(dLat/2) * Math.sin(dLat/2)
              + Math.cos(r1) * Math.cos(r2) * Math.sin(dLon/2) * Math.sin(dLon/2);
        
        // 12742 is twice the mean Earth radius of 6371 km. The clamp to 1 keeps asin defined when
        // rounding pushes the root just above 1.
        return 12742.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Whether a named place is close enough to the base to exclude it. With coordinates on both sides,
     * the distance decides; otherwise the name must be one of the base's names.
     */
    public static boolean nearBase(Base base, String name, Double lat, Double lon)
    {
        if (base == null) return false;

        // Distance is used only when the base and the place both have coordinates. A located base
        // with an unlocated place falls back to the name test.
        if (base.lat() != null && lat != null && lon != null)
            return km(base.lat(), base.lon(), lat, lon) <= base.radius();

        return name != null && base.names().contains(Observation.fold(name));
    }
    
    /**
     * Observations of the selection's type that pass its filters, are dated before the reference date when
     * only past ones count, and are not near the excluded base.
     */
    static List<Observation> select(LearnProfile profile, LearnProfile.Selection sel,
                                    String nameField, List<Observation> ledger,
                                    Map<String, Base> bases, String referenceDate)
    {
        // The selection names its observation type, which must exist in the profile's map.
        LearnProfile.ObservationType type = profile.observations().get(sel.observation());
        var base = sel.excludeNearBase() == null ? null : bases.get(sel.excludeNearBase());
        // The place tested against the base comes from the selection's own place field, else the
        // caller's name field. Attribute and list rules pass null, so without a place field they
        // can only exclude by distance.
        var placeField = sel.place() != null ? sel.place() : nameField;
        
        String latField = null, lonField = null;
        
        // The first LATITUDE and first LONGITUDE fields of the type supply coordinates for the
        // base test.
        for (var f : type.fields().values())
        {
            if (f.type() == LearnProfile.FieldType.LATITUDE  && latField == null) latField = f.name();
            if (f.type() == LearnProfile.FieldType.LONGITUDE && lonField == null) lonField = f.name();
        }
        
        var out = new ArrayList<Observation>();

        for (var o : ledger)
        {
            if (!o.type().equals(type.name())) continue;

            var pass = true;
            
            for (var f : sel.filter().entrySet())
            {
                var v = o.value(type, f.getKey());
                
                // Every filter must hold: the value, lower-cased, must be in that filter's set,
                // and a missing value fails the filter.
                if (v == null || !f.getValue().contains(v.toLowerCase(Locale.ROOT)))
                    { pass = false; break; }
            }
            
            if (!pass) continue;

            if (sel.pastOnly())
            {
                var d = o.date(type);
                // Dates compare as strings, so they must share one sortable format with
                // referenceDate. Undated observations are dropped, and an observation dated on the
                // reference date itself does not count as past.
                if (d == null || d.compareTo(referenceDate) >= 0) continue;
            }

            if (base != null)
            {
                var name = placeField == null ? null : o.text(placeField);
                var lat = latField == null ? null : o.number(latField);
                var lon = lonField == null ? null : o.number(lonField);

                if (nearBase(base, name, lat, lon)) continue;
            }

            out.add(o);
        }

        return out;
    }
    
    /** One candidate for an entity rule. */
    private static final class Entity
    {
        /**
         * key is the folded name that groups observations; name is the first spelling seen, used
         * in texts.
         */
        final String key, name;
        final List<Observation> obs = new ArrayList<>();

        /**
         * periods is the number of distinct period prefixes, last is the greatest date, and
         * purpose is set only for a majority purpose.
         */
        int periods;
        String last;
        String purpose;

        Entity(String key, String name) { this.key = key; this.name = name; }
    }
    
    /**
     * Memories for one entity rule, in this order: purpose groups, individual repeats, outliers, then the
     * others.
     */
    static List<Memory> entity(LearnProfile profile, LearnProfile.EntityRule rule,
                               List<Observation> ledger, Map<String, Base> bases,
                               String referenceDate, Set<String> entitiesSeen)
    {
        LearnProfile.ObservationType type = profile.observations().get(rule.select().observation());

        // Every entity named in the ledger, before any selection.
        for (var o : ledger)
            if (o.type().equals(type.name()) && o.text(rule.name()) != null)
                entitiesSeen.add(Observation.fold(o.text(rule.name())));

        // entitiesSeen is filled before selection, so entities that were filtered out or lie near
        // the base still count as seen.
        var obs = select(profile, rule.select(), rule.name(), ledger, bases, referenceDate);
        var out = new ArrayList<Memory>();
        
        // minTotal counts selected observations, including ones later skipped for lacking a name
        // or date.
        if (obs.size() < rule.select().minTotal()) return out;
        
        // Period keys are date prefixes: ten characters for a day, four for a year, and seven,
        // meaning year and month, for anything else.
        var cut = switch (rule.period()) { case "day" -> 10; case "year" -> 4; default -> 7; };

        // 1) Group by folded name; count distinct periods and find the latest date.
        var by = new LinkedHashMap<String, Entity>();
        
        for (var o : obs)
        {
            var name = o.text(rule.name());
            var date = o.date(type);
            // Only named, dated observations join an entity, so every entity's obs list is
            // non-empty and fully dated.
            if (name == null || date == null) continue;

            var key = Observation.fold(name);
            // A name that folds to nothing is skipped, because its empty key could not be told
            // apart from others.
            if (key.isEmpty()) continue;

            by.computeIfAbsent(key, k -> new Entity(k, name)).obs.add(o);
        }
        
        for (var e : by.values())
        {
            var periods = new TreeSet<String>();
            // last starts empty, so any date beats it.
            var last = "";

            for (var o : e.obs)
            {
                var d = o.date(type);
                // With monthly periods, three observations in two months of one year give periods
                // 2.
                periods.add(d.substring(0, cut));

                if (d.compareTo(last) > 0) last = d;
            }

            e.periods = periods.size();
            e.last = last;

            // A purpose only when it holds a majority of the observations
            if (rule.purpose() != null)
            {
                var why = counts(e.obs, ob -> ob.text(rule.purpose()));
                var top = top(why);

                // Majority means more than half. With 5 observations, a purpose seen 3 times
                // qualifies and one seen twice does not. Ties between purposes go to the purpose
                // seen first.
                if (top != null && why.get(top) * 2 > e.obs.size())
                    e.purpose = top;
            }
        }
        
        // 2) Order: most periods first, then most recent, then by key
        var all = new ArrayList<>(by.values());
        all.sort(Comparator.comparingInt((Entity ent) -> -ent.periods)
                .thenComparing(ent -> ent.last, Comparator.reverseOrder())
                .thenComparing(ent -> ent.key));
        
        // 3) Outliers: the latest value of the outlier field differs from the base country, or else from the
        // most common value
        var outliers = new ArrayList<Entity>();
        
        if (rule.outlier() != null)
        {
            String ref = null;
            // The reference value comes from the base this selection excludes, else the first base
            // found so far, else the most common raw value of the outlier field among the selected
            // observations.
            var base = rule.select().excludeNearBase() == null ? null : bases.get(rule.select().excludeNearBase());
            
            if (base == null && !bases.isEmpty()) base = bases.values().iterator().next();
            if (base != null && base.country() != null) ref = base.country();
            if (ref == null) ref = top(counts(obs, ob -> ob.text(rule.outlier().field())));

            if (ref != null)
            {
                for (var e : all)
                {
                    // Only the latest observation's value is compared. An entity whose latest
                    // value is missing is never an outlier.
                    var v = latest(e.obs, type).text(rule.outlier().field());
                    if (v != null && !sameValue(v, ref, rule.labels().get(rule.outlier().field())))
                        outliers.add(e);
                }
            }
        }
        
        // 4) Purpose groups, in the listed order; each entity joins at most one group.
        var grouped = new LinkedHashMap<LearnProfile.Group, List<Entity>>();
        var inGroup = new LinkedHashSet<Entity>();

        for (var g : rule.groups())
        {
            var mine = new ArrayList<Entity>();
            
            for (var e : all)
            {
                // A group takes repeated, non-outlier entities not yet claimed by an earlier group
                // whose purpose equals the group's ignoring case, in the order of all, until the
                // group's max is reached. A group with a null purpose stays empty.
                if (e.periods >= rule.minCount() && !outliers.contains(e) && !inGroup.contains(e)
                        && g.purpose() != null && g.purpose().equalsIgnoreCase(e.purpose == null ? "" : e.purpose)
                        && mine.size() < g.max())
                    mine.add(e);
            }

            if (!mine.isEmpty()) { grouped.put(g, mine); inGroup.addAll(mine); }
        }

        // 5) One memory per group.
        for (var g : grouped.entrySet())
        {
            var items = new ArrayList<String>();
            var dates = new ArrayList<String>();

            for (var index = 0; index < g.getValue().size(); index++)
            {
                var e = g.getValue().get(index);
                var iv = new HashMap<String, String>();

                iv.put("name", e.name);
                iv.put("count", Integer.toString(e.periods));

                // The first item may use its own template, and every later item uses the plain
                // one.
                var t = index == 0 && g.getKey().itemFirst() != null ? g.getKey().itemFirst() : g.getKey().item();
                items.add(Template.render(t, iv));

                // Dates from all observations of all members feed the group's year span.
                for (var ob : e.obs) dates.add(ob.date(type));
            }
            
            var vars = new HashMap<String, String>();

            vars.put("list", list(items));
            vars.put("years", years(dates));

            out.add(new Memory(TOPIC_PREFIX + g.getKey().topic(),
                    Template.render(g.getKey().text(), vars), rule.kind(), rule.topic()));
        }
        
        // 6) Individual repeats outside groups and outliers, up to the rule's max

        var repeat = new ArrayList<Entity>();

        // Follows the order of all, so the entities with the most periods and the most recent
        // dates win the max slots.
        for (var e : all)
            if (repeat.size() < rule.max()
                    && e.periods >= rule.minCount()
                    && !outliers.contains(e) && !inGroup.contains(e))
                repeat.add(e);

        for (var e : repeat)
        {
            var vars = new HashMap<String, String>();

            vars.put("name", e.name);
            vars.put("count", Integer.toString(e.periods));

            var dates = new ArrayList<String>();
            for (var ob : e.obs) dates.add(ob.date(type));

            vars.put("years", years(dates));
            
            // The rule's purpose words take precedence over the purpose field's labels.
            if (e.purpose != null)
                vars.put("purpose",
                        say(rule.purposeWords(), rule.labels().get(rule.purpose()), e.purpose));
            if (rule.details() != null && rule.detailsMax() > 0)
                vars.put("details", list(topValues(
                        counts(e.obs, ob -> ob.text(rule.details())), rule.detailsMax())));
            
            if (rule.usualMonth())
            {
                // Characters five and six of the date are the month number, counted per
                // observation.
                var months = counts(e.obs, ob -> ob.date(type).substring(5, 7));
                var m = top(months);

                // The month count is weighed against periods, not against observations. With
                // periods 4 and a top month seen 3 times, 6 > 4 and 4 >= 3 hold, so the month is
                // set.
                if (m != null && months.get(m) * 2 > e.periods && e.periods >= 3)
                    vars.put("month", MONTHS[Integer.parseInt(m) - 1]);
            }
            
            // Month and year of the latest observation
            vars.put("last", MONTHS[Integer.parseInt(e.last.substring(5, 7)) - 1]
                    + " " + e.last.substring(0, 4));

            // The entity key is appended so each repeat gets its own topic.
            out.add(new Memory(TOPIC_PREFIX + rule.topic() + ":" + e.key,
                    Template.render(rule.text(), vars), rule.kind(), rule.topic()));
        }
        
        // 7) One memory for the outliers, most recent first
        if (!outliers.isEmpty())
        {
            var sorted = new ArrayList<>(outliers);

            // The newest outliers come first, and ties are broken by key so the order is stable.
            sorted.sort(Comparator.comparing((Entity ent) -> ent.last, Comparator.reverseOrder())
                    .thenComparing(ent -> ent.key));

            var items = new ArrayList<String>();
            
            // At most outlier.max items are written, and the remainder is only counted in rest.
            for (var e : sorted.subList(0, Math.min(sorted.size(), rule.outlier().max())))
            {
                var l = latest(e.obs, type);
                var d = l.date(type);
                var iv = new HashMap<String, String>();
                
                iv.put("name", e.name);

                var raw = l.text(rule.outlier().field());

                // Outlier labels come only from the field's labels, never from purpose words.
                iv.put("label", raw == null ? null
                        : say(Map.of(), rule.labels().get(rule.outlier().field()), raw));
                iv.put("month", MONTHS[Integer.parseInt(d.substring(5, 7)) - 1]);
                iv.put("year", d.substring(0, 4));
                iv.put("details", rule.details() == null ? null : l.text(rule.details()));

                // "more" only when seen in more than one period
                iv.put("count", Integer.toString(e.periods));
                iv.put("more", e.periods > 1 ? Integer.toString(e.periods) : null);

                items.add(Template.render(rule.outlier().item(), iv));
            }

            var vars = new HashMap<String, String>();

            vars.put("list", list(items));
            // For example, 5 outliers with a max of 3 give rest "2"; when every outlier is listed,
            // rest is null.
            vars.put("rest", sorted.size() > rule.outlier().max()
                    ? Integer.toString(sorted.size() - rule.outlier().max()) : null);

            out.add(new Memory(TOPIC_PREFIX + rule.outlier().topic(),
                    Template.render(rule.outlier().text(), vars), rule.kind(), rule.topic()));
        }

        // 8) Everything left goes to the others memory.
        if (rule.others() != null)
        {
            var rest = new ArrayList<Entity>();

            // The rest includes entities below minCount, repeats that overflowed the rule's max,
            // and grouped or outlier candidates that never qualified.
            for (var e : all)
                if (!repeat.contains(e) && !inGroup.contains(e) && !outliers.contains(e))
                    rest.add(e);

            if (!rest.isEmpty())
            {
                rest.sort(Comparator.comparing((Entity ent) -> ent.last, Comparator.reverseOrder())
                        .thenComparing(ent -> ent.key));
                out.add(others(rule.others(), names(rest), rule.kind(), rule.topic()));
            }
        }

        return out;
    }

    private static List<String> names(List<Entity> es)
    {
        var out = new ArrayList<String>();
        for (var e : es) out.add(e.name);
        return out;
    }

    /**
     * Lists the first names up to the limit and counts the rest with the rule's word for another one.
     */
    private static Memory others(LearnProfile.Others o, List<String> names, String kind, String rule)
    {
        // For example, 7 names with a max of 5 list five names and then "2 " plus the word with an
        // "s" added. A single remainder gets no "s".
        var named = new ArrayList<>(names.subList(0, Math.min(names.size(), o.max())));
        var more = names.size() - named.size();

        if (more > 0) named.add(more + " " + o.other() + (more == 1 ? "" : "s"));
        var vars = new HashMap<String, String>();
        vars.put("list", list(named));
        
        return new Memory(TOPIC_PREFIX + o.topic(), Template.render(o.text(), vars), kind, rule);
    }

    private static Observation latest(List<Observation> obs, LearnProfile.ObservationType type)
    {
        // Requires a non-empty list, which every Entity has. Ties keep the earliest observation in
        // list order.
        Observation best = obs.get(0);

        for (var o : obs)
        {
            var d = o.date(type) == null ? "" : o.date(type);
            var b = best.date(type) == null ? "" : best.date(type);
            
            // Null dates do not beat dates
            if (d.compareTo(b) > 0) best = o;
        }

        return best;
    }

    /** Whether two stored values are the same, directly or through a label.
     */
    private static boolean sameValue(String a, String b, Map<String, String> labels)
    {
        // Equal when the folded values match, or when either value's label, looked up by
        // lower-case key, folds to the other raw value.
        var fa = Observation.fold(a); var fb = Observation.fold(b);

        if (fa.equals(fb)) return true;
        
        if (labels != null)
        {
            var la = labels.get(a.toLowerCase(Locale.ROOT));
            var lb = labels.get(b.toLowerCase(Locale.ROOT));
            
            return la != null && Observation.fold(la).equals(fb)
                    || lb != null && Observation.fold(lb).equals(fa);
        }

        return false;
    }

    /**
     * Memories for one attribute rule, in the rule's style: the top value, a breakdown of all values, or the
     * busiest months.
     */
    static List<Memory> attribute(LearnProfile profile, LearnProfile.AttributeRule rule,
                                  List<Observation> ledger, Map<String, Base> bases,
                                  String referenceDate, Map<String, String> named)
    {
        LearnProfile.ObservationType type = profile.observations().get(rule.select().observation());
        var obs = new ArrayList<Observation>();

        // Passes no name field, so exclusion near a base relies on the selection's place field or
        // on coordinates.
        for (var o : select(profile, rule.select(), null, ledger, bases, referenceDate))
            if (o.value(type, rule.field()) != null) obs.add(o);

        var out = new ArrayList<Memory>();
        // A non-empty obs guarantees ranked has a first entry for every style.
        if (obs.isEmpty() || obs.size() < rule.select().minTotal()) return out;

        // Values counted by their folded form, displayed as first written
        var counts = new LinkedHashMap<String, Integer>();
        var display = new LinkedHashMap<String, String>();

        for (var o : obs)
        {
            var v = o.value(type, rule.field());
            var k = Observation.fold(v);
            counts.merge(k, 1, Integer::sum);

            display.putIfAbsent(k, v);
        }

        // Counts are ranked in descending order. The sort is stable, so equal counts keep
        // first-seen order.
        var ranked = ranked(counts);
        
        var dates = new ArrayList<String>();
        
        for (var o : obs) if (o.date(type) != null) dates.add(o.date(type));
        
        var labels = rule.labels().get(rule.field());

        switch (rule.style())
        {
            case "top" ->
            {
                var topKey = ranked.get(0).getKey();
                var n = ranked.get(0).getValue();

                // For example, with 10 observations and minShare 0.5, a top value seen 4 times
                // yields nothing.
                if (n < rule.minShare() * obs.size()) return out;

                var value = display.get(topKey);
                // Looks up a label from the joined observation type for the displayed value, which
                // may be null.
                var join = joinLabel(profile, rule, ledger, value);

                var vars = new HashMap<String, String>();

                vars.put("value", say(Map.of(), labels, value));
                vars.put("count", Integer.toString(n));
                vars.put("total", Integer.toString(obs.size()));
                vars.put("years", years(dates));
                vars.put("join", join);

                // Details of the observations with the top value
                if (rule.details() != null && rule.detailsMax() > 0)
                {
                    var mine = new ArrayList<Observation>();

                    for (var ob : obs)
                        if (Observation.fold(ob.value(type, rule.field())).equals(topKey))
                            mine.add(ob);

                    vars.put("details", list(topValues(
                            counts(mine, ob -> ob.text(rule.details())), rule.detailsMax())));
                }

                // The joined text and kind when there is a join label

                var joined = join != null && rule.textJoined() != null;

                var text = Template.render(joined ? rule.textJoined() : rule.text(), vars);

                out.add(new Memory(TOPIC_PREFIX + rule.topic(), text,
                        joined ? rule.kindJoined() : rule.kind(), rule.topic()));

                // Records the folded top value under this rule's topic so the result knows which
                // values were spoken of.
                named.put(topKey, rule.topic());

                // Other values with at least minEach observations, when the rule asks for them
                if (rule.others() != null)
                {
                    var items = new ArrayList<String>();
                    var anyJoined = false;

                    // Starts after the top value, which already has its own memory.
                    for (var e : ranked.subList(1, ranked.size()))
                    {
                        // Skipping rather than stopping lets the loop run to the end, though no
                        // later entry can be added once the cap is reached.
                        if (e.getValue() < rule.minEach() || items.size() >= rule.others().max())
                            continue;

                        var v = display.get(e.getKey());
                        var j = joinLabel(profile, rule, ledger, v);

                        // The others memory takes the joined kind if any listed value found a join
                        // label.
                        anyJoined |= j != null;

                        var iv = new HashMap<String, String>();

                        iv.put("value", say(Map.of(), labels, v));
                        iv.put("count", Integer.toString(e.getValue()));
                        iv.put("join", j);

                        items.add(Template.render(rule.item(), iv));

                        named.put(e.getKey(), rule.topic());
                    }

                    if (!items.isEmpty())
                    {
                        var ov = new HashMap<String, String>();
                        
                        ov.put("list", list(items));
                        out.add(new Memory(TOPIC_PREFIX + rule.others().topic(),
                                Template.render(rule.others().text(), ov),
                                anyJoined ? rule.kindJoined() : rule.kind(), rule.topic()));
                    }
                }
            }

            case "breakdown" ->
            {
                var items = new ArrayList<String>();

                for (var e : ranked)
                {
                    // Values below minEach are left out of the breakdown, but they still count
                    // toward total.
                    if (e.getValue() < rule.minEach())
                        continue;

                    var v = display.get(e.getKey());
                    var iv = new HashMap<String, String>();
                    
                    iv.put("value", say(Map.of(), labels, v));
                    iv.put("count", Integer.toString(e.getValue()));

                    // Details of the observations with this value
                    if (rule.details() != null && rule.detailsMax() > 0)
                    {
                        var mine = new ArrayList<Observation>();
                        
                        for (var ob : obs)
                            if (Observation.fold(ob.value(type, rule.field())).equals(e.getKey()))
                                mine.add(ob);
                        
                        iv.put("details", list(topValues(
                                counts(mine, ob -> ob.text(rule.details())), rule.detailsMax())));
                    }

                    items.add(Template.render(rule.item(), iv));
                }

                // Leaves the switch with no memory when no value met minEach.
                if (items.isEmpty()) break;

                var vars = new HashMap<String, String>();
                
                vars.put("list", list(items));
                vars.put("total", Integer.toString(obs.size()));
                vars.put("years", years(dates));
                vars.put("label", rule.label());

                out.add(new Memory(TOPIC_PREFIX + rule.topic(),
                        Template.render(rule.text(), vars), rule.kind(), rule.topic()));
            }

            case "months" ->
            {
                // Up to two months: the top one, plus another with at least half its count
                var topCount = ranked.get(0).getValue();
                var pick = new ArrayList<Integer>();
                var sum = 0;
                
                // For example, ranked counts 6, 3 and 2 pick the first two, since 3 times 2
                // reaches 6, and sum becomes 9.
                for (var i = 0; i < ranked.size() && pick.size() < 2; i++)
                    if (i == 0 || ranked.get(i).getValue() * 2 >= topCount)
                    {
                        // The field's displayed values are parsed as month numbers from 1 to 12,
                        // which then index MONTHS.
                        pick.add(Integer.parseInt(display.get(ranked.get(i).getKey())));
                        sum += ranked.get(i).getValue();
                    }
                
                // The chosen months together must hold at least minShare of all observations.
                if (sum < rule.minShare() * obs.size()) return out;
                // Months are sorted into calendar order for display, so the top month need not
                // come first.
                pick.sort(Integer::compare);

                var months = new ArrayList<String>();
                
                for (var m : pick) months.add(MONTHS[m - 1]);

                var vars = new HashMap<String, String>();
                
                vars.put("list", list(months));
                vars.put("label", rule.label());
                vars.put("total", Integer.toString(obs.size()));

                out.add(new Memory(TOPIC_PREFIX + rule.topic(),
                        Template.render(rule.text(), vars), rule.kind(), rule.topic()));
            }

            // An unknown style produces no memory.
            default -> { }
        }

        return out;
    }

    /**
     * A label rendered from the joined observations that match the value.
     *
     * <p>Each field takes its latest spoken value. Null when nothing matches or the label renders empty.
     */
    static String joinLabel(LearnProfile profile, LearnProfile.AttributeRule rule,
                            List<Observation> ledger, String value)
    {
        // Null when the rule has no join or there is no value to match.
        if (rule.join() == null || value == null) return null;

        LearnProfile.ObservationType jt = profile.observations().get(rule.join().observation());
        var mine = new ArrayList<Observation>();

        for (var o : ledger)
            if (o.type().equals(jt.name()))
            {
                var on = o.text(rule.join().match());
                // Joined observations match when their match field equals the value in folded
                // form.
                if (on != null && Observation.fold(on).equals(Observation.fold(value)))
                    mine.add(o);
            }

        if (mine.isEmpty()) return null;

        // Observations are ordered by date, falling back to seen when the date is missing, then by
        // seen. The last element is therefore the newest.
        mine.sort(Comparator.comparing((Observation ob) -> ob.date(jt) == null ? ob.seen() : ob.date(jt))
                .thenComparing(Observation::seen));
        
        var vars = new HashMap<String, String>();
        
        for (var f : jt.fields().values())
        {
            var labels = rule.labels().get(f.name());

            // Scans from the newest observation and keeps the first value per field that speaks as
            // non-empty.
            for (var i = mine.size() - 1; i >= 0; i--)
            {
                var v = mine.get(i).text(f.name());

                if (v != null)
                {
                    var said = say(Map.of(), labels, v);

                    if (said != null && !said.isEmpty()) { vars.put(f.name(), said); break; }
                }
            }
        }

        var label = Template.render(rule.join().label(), vars);

        // An empty rendering is reported as no label.
        return label.isEmpty() ? null : label;
    }

    /**
     * The list memory: every distinct value with its latest details, skipping values that earlier memories
     * already mention when the rule asks for it.
     */
    static Memory list(LearnProfile profile, LearnProfile.ListRule rule,
                       List<Observation> ledger, Map<String, Base> bases,
                       String referenceDate, List<Memory> sofar, Map<String, String> named)
    {
        LearnProfile.ObservationType type = profile.observations().get(rule.select().observation());
        var obs = select(profile, rule.select(), null, ledger, bases, referenceDate);
        if (obs.size() < rule.select().minTotal()) return null;

        // All earlier memory texts become one padded word string, so values are matched only at
        // whole-word boundaries.
        var said = " " + words(String.join(" | ", sofar.stream().map(Memory::text).toList())) + " ";
        var display = new LinkedHashMap<String, String>();
        var details = new LinkedHashMap<String, String>();

        for (var o : obs)
        {
            var v = o.text(rule.field());
            if (v == null) continue;

            var k = Observation.fold(v);
            // Values are keyed by folded form, and each keeps its first spelling in first-seen
            // order.
            display.putIfAbsent(k, v);
            
            if (rule.details() != null && o.text(rule.details()) != null)
            {
                var d = say(Map.of(), rule.labels().get(rule.details()), o.text(rule.details()));

                // A later detail replaces an earlier one, so the last selected observation with a
                // detail wins.
                if (d != null && !d.isEmpty()) details.put(k, d);
            }
        }

        var items = new ArrayList<String>();
        
        // Because of the padding, a value of Rome is not found inside the word Romeo.
        for (var e : display.entrySet())
        {
            // Skip values already mentioned in earlier memories
            if (rule.excludeSaid() && said.contains(" " + words(e.getValue()) + " "))
                continue;

            var iv = new HashMap<String, String>();
            
            iv.put("value", e.getValue());
            iv.put("details", details.get(e.getKey()));
            items.add(Template.render(rule.item(), iv));

            // Only values actually listed are recorded in named.
            named.put(e.getKey(), rule.topic());
        }

        if (items.isEmpty()) return null;
        
        var vars = new HashMap<String, String>();
        vars.put("list", list(items));
        return new Memory(TOPIC_PREFIX + rule.topic(), Template.render(rule.text(), vars),
                rule.kind(), rule.topic());
    }

    /**
     * Keys are the raw strings the function returns, not folded ones. Null and empty values are
     * not counted.
     */
    private static Map<String, Integer> counts(List<Observation> obs, java.util.function.Function<Observation, String> f)
    {
        var out = new LinkedHashMap<String, Integer>();

        for (var o : obs)
        {
            var v = f.apply(o);
            if (v != null && !v.isEmpty()) out.merge(v, 1, Integer::sum);
        }

        return out;
    }

    private static List<Map.Entry<String, Integer>> ranked(Map<String, Integer> counts)
    {
        var out = new ArrayList<>(counts.entrySet());
        
        // List.sort is stable, so values with equal counts keep their first-seen order.
        out.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        return out;
    }

    /**
     * Returns at most max keys, the most counted first.
     */
    private static List<String> topValues(Map<String, Integer> counts, int max)
    {
        var out = new ArrayList<String>();

        for (var e : ranked(counts))
        {
            if (out.size() >= max)
                break;

            out.add(e.getKey());
        }

        return out;
    }

    /** A value in the given words, else its label, else as it is.
     */
    private static String say(Map<String, String> words, Map<String, String> labels, String value)
    {
        // Both lookups use the lower-cased value as the key; the value itself must not be null.
        var k = value.toLowerCase(Locale.ROOT);

        if (words != null && words.containsKey(k)) return words.get(k);
        if (labels != null && labels.containsKey(k)) return labels.get(k);
        
        return value;
    }

    /**
     * Gives the single year, or the earliest and latest year joined by an en dash. Strings shorter
     * than four characters are ignored, and the result is null when no year remains.
     */
    static String years(List<String> dates)
    {
        var ys = new TreeSet<String>();
        
        for (var d : dates) if (d != null && d.length() >= 4) ys.add(d.substring(0, 4));
        if (ys.isEmpty()) return null;

        var l = new ArrayList<>(ys);

        return l.size() == 1 ? l.get(0) : l.get(0)+"–"+l.get(l.size() - 1);
    }

    /**
     * For example, a, b and c give "a, b and c". One item is returned as it is, and an empty list
     * gives null.
     */
    static String list(List<String> xs)
    {
        if (xs.isEmpty()) return null;
        
        if (xs.size() == 1) return xs.get(0);

        return String.join(", ", xs.subList(0, xs.size() - 1)) + " and " + xs.get(xs.size() - 1);
    }

    /** Fold to lower-case word tokens without accents, for matching said names. */
    public static String words(String s)
    {
        if (s == null) return "";

        // NFD decomposition splits accented letters into a base letter and combining marks, which
        // are then removed.
        var n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");

        // Every run of characters other than lower-case ASCII letters and digits becomes one
        // space, so words are separated by single spaces.
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Phrase matching at whole word boundaries.
     */
    public static boolean mentions(String text, String phrase)
    {
        var p = words(phrase);
        
        // Padding both strings with spaces restricts matches to whole words. A phrase that folds
        // to nothing never matches.
        return !p.isEmpty() && (" " + words(text) + " ").contains(" " + p + " ");
    }
}
