/*
 * Exposes stored registers as CSV text, as a JSON list of row maps, and as a monthly HTML summary
 * sent by mail. Each export loads the Register and runs a controller with the Spring context, then
 * reads its headers and its rows, which are keyed by string. The CSV and JSON exports pick
 * DirectSQLRegisterController when the register defines no columns and RegisterController
 * otherwise, and run it on a pooled connection. The key_auth variants check an id/key pair through
 * validator before delegating to the plain endpoints.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.register.DirectSQLRegisterController;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.register.RegisterController;
import ru.selreria.odgassist.model.register.RegisterControllerInterface;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.RegisterRepository;

@RestController
public class RestRegisterReport {
    private final RegisterRepository registerRepository;
    private final ApplicationContext applicationContext;
    private final MasterUserRepository masterUserRepository;
    private final DataSource dataSource;
    private final static Logger logger = LoggerFactory.getLogger(RestRegisterReport.class);

    @Autowired
    public RestRegisterReport(RegisterRepository registerRepository, ApplicationContext applicationContext, MasterUserRepository masterUserRepository, DataSource dataSource) {
        this.registerRepository = registerRepository;
        this.applicationContext = applicationContext;
        this.masterUserRepository = masterUserRepository;
        this.dataSource = dataSource;
    }

    @RequestMapping(
            value = "key_auth/get_register",
            method = RequestMethod.GET
    )

    public String addTextToDocAuth(
            @RequestParam(value = "registerId", defaultValue = "") String registerId,
            @RequestParam(value = "id") String id,
            @RequestParam(value = "key") String key
    ) throws SQLException {
        // A failed check surfaces as an unhandled RuntimeException, so the request fails with an
        // error rather than returning a body.
        if (!validator(id, key)) throw new RuntimeException("Not authorized");

        return addTextToDoc(registerId);
    }

    @RequestMapping(
            value = "key_auth/get_register_json",
            method = RequestMethod.GET
    )
    public List<Map<String, String>> addTextToDocJSONAuth(
            @RequestParam(value = "registerId", defaultValue = "") String registerId,
            @RequestParam(value = "id") String id,
            @RequestParam(value = "key") String key
    ) throws SQLException {
        if (!validator(id, key)) throw new RuntimeException("Not authorized");
        return addTextToDocJSON(registerId);
    }

    /**
     * The key must equal FieldUser.getPassword applied to the user's id, email and password hash
     * concatenated. Any exception, such as a non-numeric id, an unknown user or a null key, is
     * printed and counts as not authorized.
     */
    public boolean validator(String id, String key) {
        try {
            MasterUser masterUser = masterUserRepository.getOne(Long.parseLong(id));
            return key.equals(FieldUser.getPassword(masterUser.getId() + masterUser.getEmail() + masterUser.getPasswordHash()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    @RequestMapping(
            value = "get_register",
            method = RequestMethod.GET
    )

    public String addTextToDoc(
            @RequestParam(value = "registerId", defaultValue = "") String registerId
    ) throws SQLException {
        Register register = registerRepository.findOne(Long.parseLong(registerId));
        RegisterControllerInterface controller;
        // A register with no defined columns is run as direct SQL, and one with columns through
        // the column-based controller.
        if (register.getRegisterColumns().isEmpty()) {
            controller = new DirectSQLRegisterController(register);
        } else {
            controller = new RegisterController(register);
        }
        StringBuilder result = new StringBuilder(10000);

        // The connection stays open only while the controller runs and its results are read, and
        // try-with-resources closes it afterwards.
        try (Connection connection = dataSource.getConnection()
        ) {
            controller.run(connection, applicationContext);
            List<String> headers = controller.getHeaders();

            // The header line comes first, then one line per row in the iteration order of the
            // values map's keys. Every line ends with CRLF.
            appendLine(result, headers);

            Map<String, List<String>> values = controller.getValues();
            for (String s : values.keySet()) {
                List<String> line = controller.getValues().get(s);
                appendLine(result, line);
            }

        }
        return result.toString();
    }

    @RequestMapping(
            value = "get_register_json",
            method = RequestMethod.GET
    )
    public List<Map<String, String>> addTextToDocJSON(
            @RequestParam(value = "registerId", defaultValue = "") String registerId
    ) throws SQLException {
        Register register = registerRepository.findOne(Long.parseLong(registerId));
        RegisterControllerInterface controller;
        if (register.getRegisterColumns().isEmpty()) {
            controller = new DirectSQLRegisterController(register);
        } else {
            controller = new RegisterController(register);
        }
        StringBuilder result = new StringBuilder(10000);
        ArrayList<Map<String, String>> maps = new ArrayList<>();
        try (Connection connection = dataSource.getConnection()
        ) {
            controller.run(connection, applicationContext);
            List<String> headers = controller.getHeaders();
            Map<String, List<String>> values = controller.getValues();
            // Each row becomes a header-to-cell map by position. A row longer than the headers
            // throws IndexOutOfBoundsException, a shorter one simply lacks the trailing keys, and
            // duplicate header names keep the later cell.
            for (String s : values.keySet()) {
                HashMap<String, String> stringStringHashMap = new HashMap<>();
                maps.add(stringStringHashMap);
                List<String> line = controller.getValues().get(s);
                for (int i = 0; i < line.size(); i++) {
                    stringStringHashMap.put(headers.get(i), line.get(i));
                }
            }

        }
        return maps;
    }

    /**
     * Joins the cells through escapeCSV with commas and appends CRLF. It is used for the header
     * row and the data rows alike.
     */
    public void appendLine(StringBuilder result, List<String> headers) {
        String heading = processLines(headers);
        result.append(heading).append("\r\n");
    }

    @NotNull
    public String processLines(List<String> headers) {
        return headers.stream().map(a -> escapeCSV(a)).collect(Collectors.joining(","));
    }

    /**
     * Null becomes a bare null, text that Double.parseDouble accepts is written unquoted, and
     * everything else is quoted with inner quotes doubled. For example 3.5 stays 3.5 and a"b
     * becomes "a""b". Because parseDouble trims whitespace and accepts NaN and Infinity, " 12" and
     * "NaN" also stay unquoted.
     */
    private String escapeCSV(String a) {
        if (a == null) return "null";

        String reescaped = a.replaceAll("\"", "\"\"");

        try {
            Double.valueOf(Double.parseDouble(a));
            return a;
        } catch (Exception e) {
            return "\"" + reescaped + "\"";
        }

    }

    @RequestMapping(
            value = "send_register",
            method = RequestMethod.GET
    )

    public String addTextToDoc(
            @RequestParam(value = "registerId", defaultValue = "") String registerId,
            @RequestParam(value = "emails", defaultValue = "") String emails
    ) throws SQLException {

        StringBuilder stringBuilder = new StringBuilder();
        Register register = registerRepository.findOne(Long.parseLong(registerId));
        RegisterControllerInterface registerController = new RegisterController(register);
        // The upper bound is today at 12:00:00.000. Setting day 0 makes the lenient Calendar roll
        // to the last day of the previous month, and subtracting one day moves to the day before
        // it, still at noon.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.MILLISECOND, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.HOUR_OF_DAY, 12);
        registerController.setTo(instance.getTime());
        instance.set(Calendar.DAY_OF_MONTH, 0);
        instance.add(Calendar.DAY_OF_YEAR, -1);
        registerController.setFrom(instance.getTime());
        registerController.run(null, applicationContext);
        Map<String, Double> doubleMap = new HashMap<>();

        // The placeholders are filled, in order, with the from date, the to date, the register
        // name and the table.
        String template = "<meta http-equiv=\"Content-Type\" content=\"text/html;utf-8\"></head><body>С даты: <b> %s </b> <br/> по дату <b> %s </b> <br/> Имя реестра: <b> %s </b> <br/> %s</body></html>";
        stringBuilder.append("<table cellspacing=\"0\" border=\"1\" cellpadding=\"0\">");
        DecimalFormat decimalFormat = new DecimalFormat();
        // This transposes the rows into one value list per header name. Headers with the same name
        // share a list, and a row longer than the headers throws outside the per-column try below.
        Map<String, List> valuesReplaced = new HashMap<>();

        List<String> headers = registerController.getHeaders();

        for (String s : headers) {
            valuesReplaced.put(s, new ArrayList());
        }

        for (List<String> strings : registerController.getValues().values()) {
            for (int i = 0; i < strings.size(); i++) {
                valuesReplaced.get(headers.get(i)).add(strings.get(i));
            }
        }

        final ArrayList<String> strings = new ArrayList<>(valuesReplaced.keySet());
        // Columns are reported in alphabetical order, not register order.
        strings.sort((a, b) -> a.compareTo(b));

        for (String column : strings) {
            List<String> values = valuesReplaced.get(column);
            try {

                // The average covers every numeric cell, while min and max use only values within
                // [average/5, average*5]. For 10, 12 and 200 the average is 74 and the range is
                // [14.8, 370], which keeps only 200, so the delta is 0. A column with no numbers,
                // or with a negative average, also ends up with a delta of 0.
                double average = getDoubleStream(values).average().orElse(0);
                double min = getMinDoubleStream(values, average).min().orElse(0);
                double max = getMinDoubleStream(values, average).max().orElse(0);
                double delta = max - min;
                doubleMap.put(column, delta);

                logger.debug("Values for column {} are min {} max {} average {} delta {} ", column, min, max, average, delta);
                // %.1f follows the default locale, so the decimal separator can be a comma.
                stringBuilder.append(String.format("<tr><td>%s</td><td>%.1f</td></tr>", column, delta));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        stringBuilder.append("</table>");
        String result =
                String.format(template, DefaultService.getDateTimeFormatClass().format(registerController.getFrom()), DefaultService.getDateTimeFormatClass().format(registerController.getTo()), register.getRegisterName(), stringBuilder.toString());
        logger.debug(result);

        // Addresses are split on commas without trimming, and an empty emails parameter still
        // causes one send to an empty address. The subject reads "Monthly report on register"
        // followed by the register name.
        for (String email : emails.split(",")) {
            DefaultService.getNotificationService().sendMessage(result, "Месячный отчет по реестру " + register.getRegisterName(), email);
        }
        return "OK";
    }

    /**
     * Keeps numeric values between one fifth and five times the average, inclusive, to drop
     * outliers before taking min and max.
     */
    public DoubleStream getMinDoubleStream(List<String> values, double average) {
        return getDoubleStream(values).filter(a -> a >= average / 5).filter(a -> a <= average * 5);
    }

    /**
     * Skips nulls and unparseable strings. A new stream is built on each call, which is why min
     * and max each call getMinDoubleStream separately.
     */
    public DoubleStream getDoubleStream(List<String> values) {
        return values
                .stream()
                .filter(a -> a != null)
                .map(v -> {
                    try {
                        return Double.parseDouble(v);
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(a -> a != null)
                .mapToDouble(s -> s);
    }

}
