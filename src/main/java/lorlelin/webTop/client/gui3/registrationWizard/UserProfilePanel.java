/*
 * Builds one registration wizard page that asks optional profile questions through drop-down lists
 * and a zip code field, then posts the answers to a registration servlet. The constructor creates
 * each label and control, adds them to the inherited scroll panel and places them in a two-column
 * grid. The static get...Choices methods supply the localized display lists. When the wizard
 * advances, doNextAction turns each selected index into a stored value through a parallel static
 * array and writes the results into the UserItemCreationInfo held by the UserCreatePanel passed
 * in. It then sends that object's bytes to the server and reports failure with a dialog, while
 * focus events keep the focused control scrolled into view.
 */
package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import lorlelin.util.DataFormatCheck;
import lorlelin.util.io.HttpUtil;
import lorlelin.webTop.client.gui.panel.BusyFrame;
import lorlelin.webTop.client.gui3.registrationWizard.a.UserItemCreationInfo;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.server.webPage.FormChoices;

/**
 * Acts as its own focus listener: the constructor registers this instance on all eight combo boxes
 * and the zip field, so focusGained runs for each of those nine controls.
 */
public class UserProfilePanel extends WizardPanel implements FocusListener {

    /**
     * Each question label is paired with one control below; the pairing comes only from the layout
     * constraints in the constructor, not from field order.
     */
    private SVStyleLabel labelInstructions;
    private SVStyleLabel labelNumberOfComp;
    private SVStyleLabel labelOccupation;
    private SVStyleLabel labelCompanyType;
    private SVStyleLabel labelNumberOfEmp;
    private SVStyleLabel labelAgeGroup;
    private SVStyleLabel labelGender;
    private SVStyleLabel labelZipCode;
    private SVStyleLabel labelCountry;
    private SVStyleLabel labelMedia;

    /**
     * A combo's selected index is read in doNextAction and used directly as an index into the
     * matching ...DatabaseStrings array, so the order of entries in each combo is part of the
     * stored data.
     */
    private StyledComboBox comboNumberOfComp;
    private StyledComboBox comboOccupation;
    private StyledComboBox comboCompanyType;
    private StyledComboBox comboNumberOfEmp;
    private StyledComboBox comboAgeGroup;
    private StyledComboBox comboGender;
    private StyledComboBox comboCountry;
    private StyledComboBox comboMedia;
    /**
     * Unlike the combos, its text is stored as typed rather than mapped through an array.
     */
    private TrimmedTextField editZipCode;
    /**
     * Supplies the UserItemCreationInfo that doNextAction fills; this panel keeps no profile
     * object of its own and writes into the one that panel returns.
     */
    private UserCreatePanel wizardPanelUserCreate;

    public void setInitialFocus() {
        // The occupation combo is on the first question row; the computer count combo is declared
        // first but is laid out last, so it is not the starting point.
        comboOccupation.requestFocusInWindow();
    }
    
    public void prepareForDisplay() {
        // Back is turned off and Next turned on for this page, and setIsFinish(false) marks it as
        // a page that is not the wizard's last step.
        wizardManager.setEnabledButtonBack(false);
        wizardManager.setEnabledButtonNext(true);
        wizardManager.setIsFinish(false);
        // The title is set on every display, not once in the constructor.
        setTitle(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_CREATE);
    }

    public UserProfilePanel(WizardManager wizardManager, UserCreatePanel wizardPanelUserCreate) {

        super(wizardManager);
                    
        // Kept only so doNextAction can fetch the shared UserItemCreationInfo when the wizard
        // advances.
        this.wizardPanelUserCreate = wizardPanelUserCreate;

        /* ----------------------------------------------
         * Collect information from the user.
         * ---------------------------------------------- */

        labelInstructions = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_QUESTIONS, SVStyle.FONT_REGISTRATION_WIZARD_BLURB, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        labelNumberOfComp = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_HOW_MANY, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        labelOccupation = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        labelCompanyType = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_TYPE_COMPANY, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        labelNumberOfEmp = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        labelAgeGroup = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        labelGender = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_GENDER, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        labelZipCode = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_ZIP, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        labelCountry = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COUNTRY, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        labelMedia = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_HEAR_ABOUT, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        // The second constructor argument sets the field's size; it is separate from the character
        // limit applied below.
        editZipCode  = new TrimmedTextField(SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, 10);
        // GridBagLayout falls back to a component's minimum size when space runs short, so pinning
        // the minimum to the preferred size keeps the zip field from collapsing in a narrow
        // window.
        editZipCode.setMinimumSize(editZipCode.getPreferredSize());

        // Limits typed length to the longest zip code DataFormatCheck accepts, so doNextAction
        // never has to shorten the stored value.
        editZipCode.setMaxCharacterCount(DataFormatCheck.getMaximumZipCodeLength());
        
        /* ----------------------------------------------
         * Add these labels to the scroll panel
         * ---------------------------------------------- */
        scrollPanel.add(labelInstructions);
        // Order of add calls does not decide where a label appears; the constraints set further
        // down do.
        scrollPanel.add(labelNumberOfComp);
        scrollPanel.add(labelOccupation);
        scrollPanel.add(labelCompanyType);
        scrollPanel.add(labelNumberOfEmp);
        scrollPanel.add(labelAgeGroup);
        scrollPanel.add(labelGender);
        scrollPanel.add(labelZipCode);
        scrollPanel.add(labelCountry);
        scrollPanel.add(labelMedia);
        
        // Added before the combos exist, yet it still lands between the gender and country rows
        // because its constraints place it there.
        scrollPanel.add(editZipCode);
                
        /* ----------------------------------------------
         * Create combo menus and add these combo menus to the scroll panel
         * ---------------------------------------------- */
        comboNumberOfComp = new StyledComboBox(getComputerCountChoices(), SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS);
        // Each combo gets a freshly built array from its helper; the country combo instead takes
        // FormChoices.getCountryChoices directly, as countryDatabaseStrings does.
        comboOccupation  = new StyledComboBox(getOccupationChoices(), SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS);
        comboCompanyType = new StyledComboBox(getCompanyChoices(), SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS);
        comboNumberOfEmp = new StyledComboBox(getEmployeeCountChoices(), SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS);
        comboAgeGroup = new StyledComboBox(getAgeChoices(), SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS);
        comboGender = new StyledComboBox(getGenderChoices(), SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS);
        comboCountry = new StyledComboBox(FormChoices.getCountryChoices(), SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS);
        comboMedia  = new StyledComboBox(getMediaChoices(), SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS);
       
        // Registering on every control, including the zip field, lets focusGained scroll whichever
        // one gains focus into view.
        comboNumberOfComp.addFocusListener(this);
        comboOccupation.addFocusListener(this);
        comboCompanyType.addFocusListener(this);
        comboNumberOfEmp.addFocusListener(this);
        comboAgeGroup.addFocusListener(this);
        comboGender.addFocusListener(this);
        comboCountry.addFocusListener(this);
        comboMedia.addFocusListener(this);
        editZipCode.addFocusListener(this);

        scrollPanel.add(comboNumberOfComp);
        scrollPanel.add(comboOccupation);
        scrollPanel.add(comboCompanyType);
        scrollPanel.add(comboNumberOfEmp);
        scrollPanel.add(comboAgeGroup);
        scrollPanel.add(comboGender);
        scrollPanel.add(comboCountry);
        scrollPanel.add(comboMedia);

        /* ----------------------------------------------
         * Set layout constraints
         * ---------------------------------------------- */
        scrollPanelLayout.setConstraints(labelInstructions,   new SVGridBagConstraints(0, 1, 2, 1, 100,   0,  new Insets(10, 30, 20,  0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL)); 
        // GridBagLayout keeps constraints per component and applies them at layout time, so
        // setting them after add works. Each label and its control share the second argument, 2
        // through 10, putting occupation first and number of computers last; labels use HORIZONTAL
        // fill and controls NONE, so controls keep their natural width.
        scrollPanelLayout.setConstraints(labelOccupation,     new SVGridBagConstraints(0, 2, 1, 1, 100,   0,  new Insets(5,  40, 0,   0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL)); 
        // Controls get 12 pixels above and 7 below against the label's 5 above; focusGained
        // scrolls 10 pixels past a control's bottom edge so that 7-pixel gap stays visible.
        scrollPanelLayout.setConstraints(comboOccupation,     new SVGridBagConstraints(1, 2, 1, 1,   0,   0,  new Insets(12, 20, 7,  10), GridBagConstraints.WEST, GridBagConstraints.NONE));
        scrollPanelLayout.setConstraints(labelCompanyType,    new SVGridBagConstraints(0, 3, 1, 1, 100,   0,  new Insets(5,  40, 0,   0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        scrollPanelLayout.setConstraints(comboCompanyType,    new SVGridBagConstraints(1, 3, 1, 1,   0,   0,  new Insets(12, 20, 7,  10), GridBagConstraints.WEST, GridBagConstraints.NONE));
        scrollPanelLayout.setConstraints(labelNumberOfEmp,    new SVGridBagConstraints(0, 4, 1, 1, 100,   0,  new Insets(5,  40, 0,   0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        scrollPanelLayout.setConstraints(comboNumberOfEmp,    new SVGridBagConstraints(1, 4, 1, 1,   0,   0,  new Insets(12, 20, 7,  10), GridBagConstraints.WEST, GridBagConstraints.NONE));
        scrollPanelLayout.setConstraints(labelAgeGroup,       new SVGridBagConstraints(0, 5, 1, 1, 100,   0,  new Insets(5,  40, 0,   0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        scrollPanelLayout.setConstraints(comboAgeGroup,       new SVGridBagConstraints(1, 5, 1, 1,   0,   0,  new Insets(12, 20, 7,  10), GridBagConstraints.WEST, GridBagConstraints.NONE));
        scrollPanelLayout.setConstraints(labelGender,         new SVGridBagConstraints(0, 6, 1, 1, 100,   0,  new Insets(5,  40, 0,   0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        scrollPanelLayout.setConstraints(comboGender,         new SVGridBagConstraints(1, 6, 1, 1,   0,   0,  new Insets(12, 20, 7,  10), GridBagConstraints.WEST, GridBagConstraints.NONE));
        scrollPanelLayout.setConstraints(labelZipCode,        new SVGridBagConstraints(0, 7, 1, 1, 100,   0,  new Insets(5,  40, 0,   0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        scrollPanelLayout.setConstraints(editZipCode,         new SVGridBagConstraints(1, 7, 1, 1,   0,   0,  new Insets(12, 20, 7,  10), GridBagConstraints.WEST, GridBagConstraints.NONE));
        scrollPanelLayout.setConstraints(labelCountry,        new SVGridBagConstraints(0, 8, 1, 1, 100,   0,  new Insets(5,  40, 0,   0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        scrollPanelLayout.setConstraints(comboCountry,        new SVGridBagConstraints(1, 8, 1, 1,   0,   0,  new Insets(12, 20, 7,  10), GridBagConstraints.WEST, GridBagConstraints.NONE));
        scrollPanelLayout.setConstraints(labelMedia,          new SVGridBagConstraints(0, 9, 1, 1, 100,   0,  new Insets(5,  40, 0,   0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        scrollPanelLayout.setConstraints(comboMedia,          new SVGridBagConstraints(1, 9, 1, 1,   0,   0,  new Insets(12, 20, 7,  10), GridBagConstraints.WEST, GridBagConstraints.NONE));
        // The last pair carries larger bottom insets, 20 on the label and 27 on the combo, leaving
        // a margin under the final question.
        scrollPanelLayout.setConstraints(labelNumberOfComp,   new SVGridBagConstraints(0, 10, 1, 1, 100,  0,  new Insets(5,  40, 20,  0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL)); 
        scrollPanelLayout.setConstraints(comboNumberOfComp,   new SVGridBagConstraints(1, 10, 1, 1,   0,  0,  new Insets(12, 20, 27, 10), GridBagConstraints.WEST, GridBagConstraints.NONE));
    }

    /**
     * Returns five entries: a blank at index 0, three single counts, and a fourth count joined to
     * the localized or-more text by one space. Index 4 maps to "4+" in
     * computerCountDatabaseStrings.
     */
    private static String[] getComputerCountChoices() {
        String orMoreStr  = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OR_MORE).toString();
        // The leading blank is the no-answer entry; doNextAction treats index 0 as no answer and
        // stores null.
        return new String[] { "",
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_1).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_2).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_3).toString(),
                           new StringBuffer().append(UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_4).toString()).append(" ").append(orMoreStr).toString()
                         };
    }


    /**
     * Array of 11 filled in order by the post-increment index: blank at 0, then ten localized
     * occupations at 1 through 10. The size must equal the number of assignments, since an extra
     * assignment throws ArrayIndexOutOfBoundsException and a missing one leaves a null entry.
     */
    private static String[] getOccupationChoices() {
        String[] choices = new String[11];
        int index = 0;
        choices[index++] = "";
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_1).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_2).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_3).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_4).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_5).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_6).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_7).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_8).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_9).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OCCUPATION_10).toString();
        return choices;
    }

 
    /**
     * Array of 13: blank at 0, then twelve localized company descriptions, matching the 13 entries
     * of companyTypeDatabaseStrings.
     */
    private static String[] getCompanyChoices() {
        String[] choices = new String[13];
        int index = 0;
        choices[index++] = "";
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_1).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_2).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_3).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_4).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_5).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_6).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_7).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_8).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_9).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_10).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_11).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_COMPANY_DESC_12).toString();
        return choices;
    }


    /**
     * Nine entries: blank, seven localized counts, and an eighth joined to the or-more text.
     * Selecting index 3 stores "10-19" and index 8 stores "1000+".
     */
    private static String[] getEmployeeCountChoices() {
        String orMoreStr  = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OR_MORE).toString();
        return new String[] { "",
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_1).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_2).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_3).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_4).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_5).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_6).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_7).toString(),
                           new StringBuffer().append(UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_EMPLOYEE_COUNT_8).toString()).append(" ").append(orMoreStr).toString()
                      };
    }
    
                                                        
    /**
     * Three entries, so index 1 stores "M" and index 2 stores "F" through genderDatabaseStrings.
     */
    private static String[] getGenderChoices() {
        return new String[] { "",
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_GENDER_MALE).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_GENDER_FEMALE).toString()
                      };
    }


    /**
     * Uses the or-above text rather than or-more for its last entry. Eleven entries in all; index
     * 10 stores "80 or above".
     */
    private static String[] getAgeChoices() {
        String orMoreStr  = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_OR_ABOVE).toString();
        return new String[] { "",
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE_1).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE_2).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE_3).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE_4).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE_5).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE_6).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE_7).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE_8).toString(),
                           UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE_9).toString(),
                           new StringBuffer().append(UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_AGE_10).toString()).append(" ").append(orMoreStr).toString()
                      };
    }

    /**
     * Array of 6: blank at 0, then five localized sources, matching the six entries of
     * mediaDatabaseStrings.
     */
    private static String[] getMediaChoices() {
        String[] choices = new String[6];
        int index = 0;
        choices[index++] = "";
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_MEDIA_1).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_MEDIA_2).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_MEDIA_3).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_MEDIA_4).toString();
        choices[index++] = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_MEDIA_5).toString();

        return choices;
    }

    /**
     * These arrays hold stored values by position. Inserting, removing or reordering a display
     * entry without the same change here stores a different answer than the one shown. A combo
     * entry past the end of its array throws ArrayIndexOutOfBoundsException in doNextAction.
     */
    private static String[] computerCountDatabaseStrings = {
        // this list has to match getComputerCountChoices parallel list, including the first empty string
        "", "1", "2", "3", "4+"
    };
    /**
     * Eleven entries, one per slot of getOccupationChoices; the empty string at 0 is never stored
     * because index 0 becomes null.
     */
    private static String[] occupationDatabaseStrings = {
        // this list has to match getOccupationChoices parallel list, including the first empty string
        "", "Student", "Owner or principal", "Other executive", "Manager, technical", "Manager, non-technical", 
        "Other technical", "Other non-technical", "Administrator", "Educator", "Not Employed" 
    }; 
    /**
     * Thirteen entries, the last being the catch-all "Other".
     */
    private static String[] companyTypeDatabaseStrings = {
        // this list has to match getCompanyChoices parallel list, including the first empty string
        "", "Advertising/communications", "Business services/consulting", "Engineering/architecture/construction",
        "Financial services", "Government", "Legal/insurance/real estate", "Manufacturing - not technology", 
        "Medical/healthcare services", "Retail/Wholesale/Distributor", "School or university", 
        "Technology hw/sw/services", "Other"
    }; 
    /**
     * Nine entries, the values are ranges of employees as text, e.g. index 4 stores "20-49".
     */
    private static String[] empCountDatabaseStrings = {
        // this list has to match getEmployeeCountChoices parallel list, including the first empty string
        "", "1", "2-9", "10-19", "20-49", "50-99", "100-499", "500-999", "1000+"
    };

    private static String[] genderDatabaseStrings = {
        // this list has to match getGenderChoices parallel list, including the first empty string
        "", "M", "F"
    };

    /**
     * Eleven entries; e.g. index 5 stores "31-40".
     */
    private static String[] ageDatabaseStrings = {
        // this list has to match getAgeChoices parallel list, including the first empty string
        "", "0-9", "10-15", "16-20", "21-30", "31-40", "41-50", "51-60", "61-70", "71-80", "80 or above"
    };

    /**
     * Both comboCountry and this array are built from FormChoices.getCountryChoices(), so the selected index
     * lines up only while that call yields the same entries in the same order each time. Here the
     * displayed text is also the stored value.
     */
    private static String[] countryDatabaseStrings = FormChoices.getCountryChoices();

    /**
     * Six entries; index 0 is never stored, so five values can reach the server.
     */
    private static String[] mediaDatabaseStrings = {
        // this list has to match getMediaChoices parallel list, including the first empty string
        "", "Friend/colleague who uses Examplesoft product", "Know someone who works at Examplesoft", "Read article or review",
        "Saw advertisement", "Other" 
    };

    
    /**
     * Stores the profile answers and sends them to the server.
     * Returns false if the server could not be reached.
     */
    public boolean doNextAction() {
        
        // All nine profile fields are set on every run, each to a value or null, so a second pass
        // through this page overwrites earlier answers instead of keeping them.
        UserItemCreationInfo userItemCreationInfo = wizardPanelUserCreate.getUserItemCreationInfo();
        
        // Record user's answer for the number of computers
        if (comboNumberOfComp.getSelectedIndex() > 0) {
            // Index 0 is the blank entry and -1 means nothing is selected; both go to the else
            // branch so null, not an empty string, is recorded. Choosing the fifth entry gives
            // index 4 and stores "4+".
            userItemCreationInfo.setComputerCount(computerCountDatabaseStrings[comboNumberOfComp.getSelectedIndex()]);
        } else {
            userItemCreationInfo.setComputerCount(null);  // no answer
        }
        
        // Record user's answer for the occupation
        if (comboOccupation.getSelectedIndex() > 0) {
            // Occupation index 3 stores "Other executive".
            userItemCreationInfo.setOccupation(occupationDatabaseStrings[comboOccupation.getSelectedIndex()]);
        } else {
            userItemCreationInfo.setOccupation(null);  // no answer
        }
        
        // Record user's answer for the company type
        if (comboCompanyType.getSelectedIndex() > 0) {
            // Company index 11 stores "Technology hw/sw/services".
            userItemCreationInfo.setCompanyType(companyTypeDatabaseStrings[comboCompanyType.getSelectedIndex()]);
        } else {
            userItemCreationInfo.setCompanyType(null);  // no answer 
        }
        
        // Record user's answer for the total employee count
        if (comboNumberOfEmp.getSelectedIndex() > 0) {
            // Employee index 1 stores "1", the single-employee bucket.
            userItemCreationInfo.setEmployeeCountTotal(empCountDatabaseStrings[comboNumberOfEmp.getSelectedIndex()]);
        } else {
            userItemCreationInfo.setEmployeeCountTotal(null);  // no answer 
        }
        
        // Record user's answer for the age group
        if (comboAgeGroup.getSelectedIndex() > 0) {
            // Age index 1 stores "0-9".
            userItemCreationInfo.setAgeGroup(ageDatabaseStrings[comboAgeGroup.getSelectedIndex()]);
        } else {
            userItemCreationInfo.setAgeGroup(null);  // no answer 
        }
        
        // Record user's answer for the gender
        if (comboGender.getSelectedIndex() > 0) {
            // Gender index 2 stores "F".
            userItemCreationInfo.setGender(genderDatabaseStrings[comboGender.getSelectedIndex()]);
        } else {
            userItemCreationInfo.setGender(null);  // no answer 
        }
        
        // Record user's answer for the country
        if (comboCountry.getSelectedIndex() > 0) {
            // Index 0 is treated as no answer whatever FormChoices puts first, and the stored text
            // is the same text shown in the list.
            userItemCreationInfo.setCountry((countryDatabaseStrings[comboCountry.getSelectedIndex()]));
        } else {
            userItemCreationInfo.setCountry((null));  // no answer 
        } 
                
        // Record user's answer for where they heard about the product
        if (comboMedia.getSelectedIndex() > 0) {
            // Media index 5 stores "Other".
            userItemCreationInfo.setMedia(mediaDatabaseStrings[comboMedia.getSelectedIndex()]);
        } else {
            userItemCreationInfo.setMedia(null);  // no answer 
        }
                    
        // Get user's ZipCode (allowed to be blank)
        if (editZipCode.getText().length() > 0) {
            // Any non-empty text is stored unchanged; an empty field stores null, the same
            // no-answer convention the combos use.
            userItemCreationInfo.setZipCode(editZipCode.getText());
        } else {
            userItemCreationInfo.setZipCode(null);
        }

        // Runs after all nine fields are set, so it sees the final values for this submission.
        userItemCreationInfo.doReport();
        
        // Send the profile to the server
        String securityServerUrl = wizardManager.getServerURL();
        // No separator is inserted, so the URL from getServerURL must end with a slash for
        // "servlet/..." to join into a valid path.
        String url = new StringBuffer().append(securityServerUrl).append("servlet/lorlelin.webTop.server.registration.ProfileUserItem").toString();

        // Make a comm attempt to server and report how things went.
        System.out.println(new StringBuffer().append("URL: ").append(url).toString());

        // Shown around the blocking post so the user sees the connection in progress; end()
        // follows the call on the normal path.
        BusyFrame busyFrame = new BusyFrame(UIStrings.getString(UIStrings.STRING_REGISTRATION_AUTHENTICATION_CONNECTING).toString(), UIStrings.getString(UIStrings.STRING_REGISTRATION_AUTHENTICATION_VERIFYING_ELLIPSIS).toString());
        // The serialized profile becomes the POST body; the request is sent from whichever thread
        // calls doNextAction.
        byte[] inputData = userItemCreationInfo.getByteArray();
        // A null result is what this method treats as a failed exchange.
        byte[] resultData = HttpUtil.getPostResult(url, inputData);    
        busyFrame.end();

        // Only a null reply counts as failure; the error dialog uses this panel as its parent, and
        // false tells the caller the step did not complete.
        if (resultData == null) {
            SVOptionPane.showMessageDialog(this, UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_CANT_COMMUNICATE, UIStrings.STRING_WIZARD_PANEL_USER_PROFILE_ERROR, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        System.out.println(new StringBuffer().append("Data Length: ").append(resultData == null ? -1 : resultData.length).toString());
        // Any non-null reply, including an empty array, counts as success; its bytes are not read
        // here beyond logging their length.
        return true;
    }
    
    /**
     * Runs for every registered control, including when focus arrives by keyboard traversal, so
     * tabbing to a control below the visible area scrolls it in.
     */
    public void focusGained(FocusEvent e) {

        // Bounds are relative to the component's parent, which for every registered control is
        // scrollPanel, the same coordinate space scrollRectToVisible expects.
        Rectangle componentBounds = e.getComponent().getBounds();
        // Refers to the same Rectangle, not a copy, so the resize also changes componentBounds;
        // Component.getBounds returns a new Rectangle, so the control itself is not moved.
        Rectangle visibleComponentBounds = componentBounds;
        // Expand boundary a little bit so that all the spacing of the fields are visible.
        visibleComponentBounds.setSize(
                (int) componentBounds.getWidth(),
                (int) componentBounds.getHeight() + 10);
        // The extra 10 pixels cover the 7-pixel bottom inset of each control. A 25-pixel-high
        // combo at y 300 asks for y 300 to 335 to be visible, showing its gap to the next row.
        scrollPanel.scrollRectToVisible(visibleComponentBounds);
    }


    /**
     * Nothing happens when focus leaves; the method exists only because FocusListener requires it.
     */
    public void focusLost(FocusEvent e) {
    }
}
