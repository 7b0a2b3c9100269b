/*
 * Reads the first sheet of an .xlsx workbook of users and turns each data row into a MasterUser
 * with its name parts, email and role. checkValidity finds the header columns in row 0 and must
 * run first, because obtainAdditionalValues and the row loop read the sheet, header row and column
 * indexes it stores; calculate runs them in that order. Role names are looked up in a map
 * preloaded from the service. A name not yet known is created, saved when a service is present and
 * cached, so later rows share the same role object. Results are read afterwards through
 * getMasterUsers and getMasterUserRoles.
 */
package ru.selreria.odgassist.v3.view.administrator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.service.MasterUserManagementService;

public class AddUsersFromXlsController {

    private final XSSFWorkbook xwpfTable;
    private final MasterUserManagementService masterUserManagementService;
    /**
     * Column indexes filled by checkValidity; any header it did not find leaves its index at 0.
     */
    private int namecol;
    private int emailcol;
    private List<Integer> additionalRolesColumns = new ArrayList<>();
    private XSSFSheet mainSheet;
    private XSSFRow headerRow;
    private List<MasterUser> masterUsers;
    private Map<String, MasterUserRole> masterUserRoles;
    private int mainRoleCol;

    /**
     * Package-level constructor with no service: roles are then neither preloaded nor saved, only
     * collected in the map.
     */
    AddUsersFromXlsController(InputStream inputStream) throws IOException {
        this(inputStream, null);
    }

    public AddUsersFromXlsController(String xlsPaths, MasterUserManagementService masterUserManagementService) throws IOException {
        this.xwpfTable = new XSSFWorkbook(xlsPaths);
        this.masterUserManagementService = masterUserManagementService;
    }

    public AddUsersFromXlsController(InputStream inputStream, MasterUserManagementService masterUserManagementService) throws IOException {
        this.xwpfTable = new XSSFWorkbook(inputStream);
        this.masterUserManagementService = masterUserManagementService;
    }

    //Проверяем таблицу, является ли она валидной по полям ФИО и прочему
    public boolean checkValidity() {
        boolean hasName = false;
        boolean hasEmail = false;
        boolean hasMainRole = false;

        mainSheet = xwpfTable.getSheetAt(0);
        headerRow = mainSheet.getRow(0);
        // Header text is lower-cased before comparing, so "FullName" and "FULLNAME" both match; if
        // a title repeats, the last column wins.
        for (int i = headerRow.getFirstCellNum(); i < headerRow.getLastCellNum(); i++) {
            try {
                String s = headerRow.getCell(i).getStringCellValue().toLowerCase();
                if (s.equals("fullname")) {
                    namecol = i;
                    hasName = true;
                } else if (s.equals("e-mail")) {
                    emailcol = i;
                    hasEmail = true;
                } else if (s.equals("main_role")) {
                    mainRoleCol = i;
                    hasMainRole = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The result is true only when all three required headers were found.
        if (!hasName)
            return false;
        if (!hasEmail)
            return false;
        if (!hasMainRole)
            return false;

        return true;
    }

    //Обрабатываем дополнительные поля
    public void obtainAdditionalValues() {
        for (int i = headerRow.getFirstCellNum(); i < headerRow.getLastCellNum(); i++) {
            try {
                String s = headerRow.getCell(i).getStringCellValue().toLowerCase();
                // Any title containing the text matches, e.g. "Additional_Role_2", so several
                // columns can be collected; headerRow must already be set by checkValidity.
                if (s.contains("additional_role")) {
                    additionalRolesColumns.add(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<Integer> getAdditionalRolesColumns() {
        return additionalRolesColumns;
    }

    //Генерируем короткое имя: фамилия и инициалы
    public static String generateNick(String fio) {
        String[] elements = fio.split(" ");
        StringBuilder builder = new StringBuilder();
        builder.append(elements[0]);
        if (elements.length > 1) {
            builder.append(" ").append(elements[1].charAt(0)).append(".");
        }
        if (elements.length > 2) {
            builder.append("").append(elements[2].charAt(0)).append(".");
        }
        return builder.toString();
    }

    //Генерируем имя
    public static String generateName(String fio) {
        String[] els = fio.split(" ");
        if (els.length > 1) {
            return els[1];
        } else
            return "";
    }

    //Генерируем отчество
    public static String generateSecondName(String fio) {
        String[] els = fio.split(" ");
        if (els.length > 2) {
            return els[2];
        } else
            return "";
    }

    //Генерируем фамилию
    public static String generateSurName(String fio) {
        String[] els = fio.split(" ");
        return els[0];
    }

    //Основной алгоритм
    public void calculate() {
        // The header scan comes first because it sets mainSheet, headerRow and the column indexes
        // used below.
        checkValidity();
        obtainAdditionalValues();

        // Each call starts fresh collections, so calling it again replaces earlier results.
        masterUsers = new ArrayList<>();
        masterUserRoles = new HashMap<>();

        //Обрабатываем рабочий лист
        if (masterUserManagementService != null) {
            for (MasterUserRole masterUserRole : masterUserManagementService.getMasterUserRoles()) {
                masterUserRoles.put(masterUserRole.getName(), masterUserRole);
            }
        }
        // Row 0 is the header; getLastRowNum returns the last index, hence the +1 to include that
        // row.
        for (int i = 1; i < mainSheet.getLastRowNum() + 1; i++) {
            XSSFRow dataRow = mainSheet.getRow(i);
            // Rows or name cells never created in the sheet come back null and are skipped; a
            // present but empty name is skipped by the check below.
            if (dataRow == null || dataRow.getCell(namecol) == null) {
                continue;
            }
            String name = dataRow.getCell(namecol).getStringCellValue();
            if (!name.isEmpty()) {
                MasterUser masterUser = new MasterUser();
                masterUser.setNickName(generateNick(name));
                masterUser.setFirstName(generateName(name));
                masterUser.setSecondName(generateSecondName(name));
                masterUser.setSurname(generateSurName(name));
                XSSFCell cell = dataRow.getCell(emailcol);
                // Email stays unset when the cell is missing or empty.
                if (cell != null && !cell.getStringCellValue().isEmpty()) {
                    masterUser.setEmail(cell.getStringCellValue());
                }
                XSSFCell roleCell = dataRow.getCell(mainRoleCol);
                String roleName = roleCell == null ? "" : roleCell.getStringCellValue();
                MasterUserRole masterUserRole = getRole(roleName);
                masterUser.setRole(masterUserRole);
                masterUsers.add(masterUser);
            }
        }

    }

    /**
     * An empty name falls back to the default role name. A name missing from the map gets a new
     * MasterUserRole, which is saved when a service exists and then cached, so ten rows naming
     * "Manager" create only one role.
     */
    private MasterUserRole getRole(String stringCellValue) {
        if (stringCellValue.isEmpty()) {
            stringCellValue = "Стандартная роль";
        }
        MasterUserRole role = masterUserRoles.get(stringCellValue);
        if (role == null) {
            role = new MasterUserRole();
            role.setName(stringCellValue);
            if (masterUserManagementService != null) {
                masterUserManagementService.save(role);
            }
            masterUserRoles.put(stringCellValue, role);
        }
        return role;
    }

    public List<MasterUser> getMasterUsers() {
        return masterUsers;
    }

    public Map<String, MasterUserRole> getMasterUserRoles() {
        return masterUserRoles;
    }
}
