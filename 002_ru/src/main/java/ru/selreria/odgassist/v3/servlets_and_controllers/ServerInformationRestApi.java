/*
 * Exposes two GET endpoints. One returns the newest fix date among sweep points recorded in the
 * past two weeks, or the epoch when there are none. The other returns a fixed version string with
 * a one-second cache lifetime. The injected repository is the only state they use, and the two
 * endpoints are independent.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.service.spring_implementation.repository.DesktopSweepPointV2Repository;

@RestController
public class ServerInformationRestApi {

    @Autowired
    private final DesktopSweepPointV2Repository desktopSweepPointV2Repository;

    public ServerInformationRestApi(DesktopSweepPointV2Repository desktopSweepPointV2Repository) {
        this.desktopSweepPointV2Repository = desktopSweepPointV2Repository;
    }

    @RequestMapping(value = "last_data_added_date_infromation_in_two_weeks_or_epoch", method = RequestMethod.GET)
    public Date lastDateInTwoWeeks() {
        // The search window runs from two weeks before the moment of the call up to that moment.
        // Both ends come from the same Calendar, which is shifted only after toTime has been
        // taken.
        Calendar c = Calendar.getInstance();
        Date toTime = c.getTime();
        c.add(Calendar.WEEK_OF_YEAR, -2);
        Date fromTime = c.getTime();
        List<DesktopSweepPointV2> elements = desktopSweepPointV2Repository.findByFixDateBetween(fromTime, toTime);

        // An empty window yields Date(0), the 1970-01-01 epoch, so callers always get a date and
        // can treat the epoch as "no recent data".
        if (elements.isEmpty()) {
            return new Date(0);
        }

        // Sorting with the comparator reversed puts the latest fixDate first, so findFirst gives
        // the maximum. The list is known to be non-empty here, so orElse is never reached.
        DesktopSweepPointV2 last = elements.stream().sorted((o1, o2) -> {
            return o2.getFixDate().compareTo(o1.getFixDate());
        }).findFirst().orElse(null);

        return last.getFixDate();
    }

    @RequestMapping(value = "current_deployed_version_of_software", method = RequestMethod.GET)
    public ResponseEntity<String> currentVersion() {
        // A one-second max-age lets clients and proxies cache the version only briefly, so a
        // redeploy shows up on the next request.
        CacheControl cacheControl = CacheControl.maxAge(1, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body("2024.09");
    }
}
