/*
 * Reads the signed-in user's profile from JSON: identity and token, a user type resolved from the
 * type or role strings, app entries, stat sheets, teams and positions. The constructor runs
 * invalidate, which clears identity and empties the collections, and readData later refills them.
 * Permission checks such as canCreateReviews, liveAccess and appEnabled read the resolved type and
 * the applications array.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.util.Data;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String email;
    public String token;
    public String firstName;
    public String lastName;
    public long  uid;

    public String   jersey;
    public String   team;
    public String   rosterName;
    public String   role;
    public ArrayList<String> positions;
    public boolean  isChild;
    public String   typeString;
    public UserType type;

    public  JSONArray               applications;
    public  ArrayList<StatItem>     statSheets;
    public  ArrayList<Team>         teams;


    public User() {
        invalidate();
    }

    // read data
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    private void addToArray(final JSONArray array, final String name) {
        // The finally block puts the entry into the array even if a put throws, so the array
        // always gains an entry.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("name", name);
            jsonObj.put("enabled", true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            array.put(jsonObj);
        }
    }
    
    public boolean readData(final  JSONObject json, final JSONArray apps) {
        if (json != null) {
            // A missing id reads as 0, which leaves the user invalid.
            uid =  json.optLong("id", 0);
            email = Data.ReadString(json, "email");
            token = Data.ReadString(json, "token");
            firstName = Data.ReadString(json, "firstName");
            lastName = Data.ReadString(json, "lastName");
            jersey = Data.ReadString(json, "jersey");
            team = Data.ReadString(json, "team");
            rosterName = Data.ReadString(json, "rosterName");
            role = Data.ReadString(json, "role");
            isChild = json.optBoolean("isChild", false);

            // user type is kinda overloaded
            String utype = Data.ReadString(json, "type");
            // Each of type and role falls back to the other: with type "coach" and no role, both
            // become "coach"; with role "athlete" and no type, typeString becomes "athlete". When
            // both are present, typeString takes the type.
            typeString = (utype == null)? role : utype;
            role = (role == null)? utype : role;
            // Matching is exact and case-sensitive, so "Coach" falls through to UNKNOWN.
            if (typeString == null)
                type = UserType.UNKNOWN;
            else if (typeString.compareTo("team") == 0)
                type = UserType.TEAM;
            else if (typeString.compareTo("coach") == 0)
                type = UserType.COACH;
            else if (typeString.compareTo("athlete") == 0)
                type = UserType.ATHLETE;
            else if (typeString.compareTo("guest") == 0)
                type = UserType.GUEST;
            else if (typeString.compareTo("account") == 0)
                type = UserType.ACCOUNT;
            else if (typeString.compareTo("partner") == 0)
                type = UserType.PARTNER;
            else if (typeString.compareTo("partner-staff") == 0)
                type = UserType.PARTNER_STAFF;
            else
                type = UserType.UNKNOWN;

            // { name: "downloads", enabled: true },
            applications = new JSONArray();
            // Each app is rebuilt from its text form, so the applications array holds its own
            // objects; an entry that is not an object throws from getJSONObject and is logged and
            // skipped.
            int appsCount = (apps != null)? apps.length() : 0;
            for(int i = 0; i < appsCount; i++) {
                try {
                    JSONObject jsonApp = apps.getJSONObject(i);
                    applications.put( new JSONObject(jsonApp.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // for downloads view
            addToArray(applications, "downloads");

            // for account view
            addToArray(applications, "account");


            // create stats array
            statSheets = new ArrayList<>();
            // A missing statSheet gives an empty list; entries that are not objects or fail
            // readData are skipped.
            JSONArray stats = json.optJSONArray("statSheet");
            final int statsCount = (stats != null)? stats.length() : 0;
            for (int i = 0; i < statsCount; ++i) {
                try {
                    JSONObject jsonStat = stats.getJSONObject(i);
                    StatItem statItem = new StatItem();
                    if ( statItem.readData(jsonStat) ) {
                        statSheets.add(statItem);
                    }
                } catch (JSONException ignore) {
                }
            }

            // load teams
            teams = new ArrayList<>();
            // Teams that fail readData are dropped, including non-object entries, which
            // optJSONObject reads as null.
            JSONArray jsonTeams = json.optJSONArray("teams");
            final int teamsCount = (jsonTeams != null)? jsonTeams.length() : 0;
            for (int i = 0; i < teamsCount; ++i) {
                JSONObject jsonTeam = jsonTeams.optJSONObject(i);
                final Team team = new Team();
                if ( team.readData(jsonTeam) ) {
                    teams.add(team);
                }
            }

            // load user positions
            JSONArray jsonPositions = json.optJSONArray("positions");
            // Positions are rebuilt on each read, and a missing array leaves the list empty.
            positions = new ArrayList<>();
            if (jsonPositions != null) {
                final int numberOfPositions = jsonPositions.length();
                for (int i = 0; i < numberOfPositions; ++i) {
                    final String position = jsonPositions.optString(i);
                    if (position != null)
                        positions.add(position);
                }
            }

            // Returns true only with a nonzero id and a token; the lists are filled either way.
            return isValid();
        }

        // Null input returns false without clearing fields from an earlier read.
        return false;
    }

    public boolean isValid() {
        return ( (uid != 0) && (token != null) );
    }

    public void invalidate() {
        // Fresh empty collections let hasStats and appEnabled run before any read.
        email = token = firstName = lastName = null;
        uid = 0;
        applications = new JSONArray();
        statSheets = new ArrayList<>();
        teams = new ArrayList<>();
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    @Override
    public String toString() {
        return String.format(Locale.US, ("[User id: %d]"), uid);
    }

    public String fullName() {
        String first = (firstName != null)? firstName : "";
        String last  = (lastName != null)?  lastName : "";

        // Empty names count as missing: first "Ann" with last "" gives "Ann", and with both
        // missing the result is "Guest".
        first = first.isEmpty() ? null : first;
        last = last.isEmpty()? null : last;

        if ( (first != null) && (last != null) ) {
            return String.format(Locale.US, "%s %s", first, last);
        }

        if ( (last == null) && (first == null) )
            return "Guest";
        else
            return (first != null)? first : last;
    }

    public boolean isAccount() {
        return (type == UserType.ACCOUNT);
    }

    public String getTeamName(final long uid) {
        // uid 0 or no matching team gives null, and the first team with that uid wins.
        if ( (uid != 0) && (teams != null )) {
            final int numberOfTeams = teams.size();
            for (int i = 0; i < numberOfTeams; ++i) {
                final Team team = teams.get(i);
                if (team.uid  == uid) {
                    return team.name;
                }
            }
        }

        return null;
    }

    public boolean hasStats() {
        // Counts only the stat sheets that passed readData.
        return (statSheets.size() > 0);
    }


    public boolean canCreateReviews() {
        // Only TEAM and COACH qualify, the same two types that canEditTelestrations checks.
        return ( (type == UserType.TEAM) || (type == UserType.COACH) );
    }

    public boolean canEditTelestrations() {
        return ( (type == UserType.COACH) || (type == UserType.TEAM) );
    }

    
    // user types
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public enum UserType
    {UNKNOWN, TEAM, COACH, ATHLETE, GUEST, ACCOUNT, PARTNER, PARTNER_STAFF}


    public boolean isPlayer() {
        // Guests count as players along with athletes.
        return (type == UserType.ATHLETE) || (type == UserType.GUEST);
    }
    public boolean isCoach() {
        return (type == UserType.COACH);
    }
    public boolean isTeam() {
        return (type == UserType.TEAM);
    }
    public boolean isAthlete() {
        return (type == UserType.ATHLETE);
    }
    public boolean isGuest() {
        return (type == UserType.GUEST);
    }
    public boolean isPartner() {
        // Both partner kinds count, so doContinuousUpload also holds for PARTNER_STAFF.
        return   ( (type == UserType.PARTNER) || (type == UserType.PARTNER_STAFF) );
    }
    public boolean isPartnerStaf() {
        return (type == UserType.PARTNER_STAFF);
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    /// should this user have the ability to continuous upload and capture?
    public boolean doContinuousUpload()
    {return isPartner();}

    public boolean hasPositionWithName(final String name) {
        // Each position name is matched exactly and case-sensitively.
        for(final String positionName : positions) {
            if (positionName.compareTo(name) == 0)
                return true;
        }
        return false;
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // applications
    public static class AppEntry {
        public String  name;
        public boolean enabled;
    }

    public boolean appEnabled(final String appName) {
        final int numberOfApps = applications.length();
        for(int i = 0; i < numberOfApps; ++i) {
            final JSONObject jsonApp = applications.optJSONObject(i);
            // optString gives "" for an entry without a name, so such an entry matches only an
            // empty appName.
            final String name = (jsonApp != null)? jsonApp.optString("name") : null;
            if ( (name != null) && (name.compareTo(appName) == 0) ) {
                // The first matching entry decides, and a missing enabled reads as false.
                return jsonApp.optBoolean("enabled");
            }
        }
        return false;
    }

    public boolean liveAccess() {
        // ACCOUNT users get live access whether or not there is any "live" app entry.
        return (isAccount() || appEnabled("live"));
    }

    public boolean canCreateHighlights() {
        return true; // always allow create highlights
    }
}
