/*
 * Runs a Swing console that shows diagnostic state for connection servers, their CANs and a
 * selected CAN's devices, connections and buffers. After the user enters a host and presses start,
 * all remote work goes through ManageDiagFacade: it is initialised, asked for a tunnel and the
 * server list, and its refresh threads are started. Results come back as ManageUpdateEvent objects
 * to receiveManageDiagUpdate, which picks a table-filling method by the event's integer type.
 * Selecting a server row stores its IP address in csIPValue and requests that server's CAN list.
 * Selecting a CAN row makes it the monitored CAN and requests its details, and most buttons act on
 * the server address held in csIPValue. ipAddressToTableRowIndex is shared between updateCsList,
 * which fills it, and the type-1 branch, which uses it to rewrite a server row in place.
 */
package lorlelin.communication.server.manage;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.datastructures.IndexedHashMap;
import org.resilientefforts.datastructures.numeric.DateTime;
import org.resilientefforts.datastructures.tabular.GenericVoVTableModel;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.ui.components.GenericPanel;
import org.resilientefforts.ui.components.GenericTabbedPane;
import org.resilientefforts.ui.components.GenericTextScrollPane;
import org.resilientefforts.ui.events.GenericTableEvent;
import org.resilientefforts.ui.events.GenericTableListener;
import org.resilientefforts.ui.tables.GenericTableScrollPane;
import org.resilientefforts.ui.util.UILayoutUtility;
import org.resilientefforts.util.CollectionUtilities;
import com.priritia.util.ResourceUtilities;

import lorlelin.beans.UserBean;

/**
 * A single frame that serves as its own button listener, window listener, table-selection listener
 * and facade update receiver, so every handler works on the same widget fields and on
 * ipAddressToTableRowIndex.
 */
public class ManageDiagConsoleUI extends JFrame implements ActionListener, WindowListener, GenericTableListener, ManageDiagReceiver
{

	/**
	 * Frame size comes from the "managediag" resource keys when the class loads; a value that is
	 * not an integer makes Integer.parseInt throw, and the class then fails to initialise. Both
	 * sizes also set the split-pane dividers and the heights of the detail panes in init.
	 */
	private static final int FRAMEWIDTH = Integer.parseInt(ResourceUtilities.getResourceString("managediag", "FrameWidth"));
	private static final int FRAMEHEIGHT = Integer.parseInt(ResourceUtilities.getResourceString("managediag", "FrameHeight"));
	
	/**
	 * Each handle is the key passed to detailsTabbedPane.addTab next to the visible tab title; the
	 * eight values only need to differ from one another.
	 */
	private static final String CONNLIST_TAB_HANDLE = "CONNLIST_TAB_HANDLE";
	private static final String CONNMATRIX_TAB_HANDLE = "CONNMATRIX_TAB_HANDLE";
	private static final String DEVICELIST_TAB_HANDLE = "DEVICELIST_TAB_HANDLE";
	private static final String OUTPUTBUFFER_TAB_HANDLE = "OUTPUTBUFFER_TAB_HANDLE";
	private static final String DEBUG_MSGS_TAB_HANDLE = "DEBUG_MSGS_TAB_HANDLE";
	private static final String INCONSISTENT_TAB_HANDLE = "INCONSISTENT_TAB_HANDLE";
	private static final String SERVER_INCONSIST_TAB_HANDLE = "SERVER_INCONSIST_TAB_HANDLE";
	private static final String DETAILED_CANS_TAB_HANDLE = "DETAILED_CANS_TAB_HANDLE";

	
	private static Log log = LogFactory.getLog(ManageDiagConsoleUI.class);



	/**
	 * Created in init with this frame as its receiver, so update events the facade raises arrive
	 * at receiveManageDiagUpdate; every request to the servers is made through it.
	 */
	private ManageDiagFacade mdFacade;

	private JPanel csListPanel;
	private JLabel aggregatorHostLabel;
	/**
	 * Its text is read only when start is pressed and is handed to setConsoleHost before
	 * startAggregator runs.
	 */
	private JTextField aggregatorHostValue;
	private JButton aggregatorStartButton;
	private JLabel refreshIntervalLabel;
	/**
	 * Holds the refresh interval in seconds; it is parsed and sent to the facade only when
	 * updateIntervalButton is pressed.
	 */
	private JTextField refreshIntervalValue;
	private JButton updateIntervalButton;
	/**
	 * One row per connection server. No column here is marked sortable, and row positions are what
	 * ipAddressToTableRowIndex records.
	 */
	private GenericTableScrollPane csTableSP;

	private JPanel canListPanel;
	private JLabel monitoredCanLabel;
	/**
	 * Shows the monitored CAN id. It is filled by type-7 updates, by selecting a CAN row or by
	 * typing, and the reset button writes -1 into it.
	 */
	private JTextField monitoredCanValue;
	private JButton monitoredCanUpdateButton;
	private JButton monitoredCanResetButton;
	private JLabel canListUpdateLabel;
	/**
	 * Stamped with the current time each time a type-2 update rebuilds the CAN list.
	 */
	private JLabel canListUpdateValue;
	private JLabel csNameLabel;
	private JLabel csNameValue;
	private JLabel csIPLabel;
	/**
	 * Holds the address of the selected server. Every server-scoped button reads it and does
	 * nothing while it is empty, which is the case until a server row is first selected.
	 */
	private JLabel csIPValue;
	/**
	 * Lists the CANs of the selected server; selecting a row here starts monitoring that CAN and
	 * requests its details.
	 */
	private GenericTableScrollPane cansTableSP;

	private JPanel detailsPanel;
	/**
	 * Hosts the eight detail tabs; the first four are filled by updateCanDetails and the rest by
	 * their own buttons and update types.
	 */
	private GenericTabbedPane detailsTabbedPane;

	private JLabel canIdLabel;
	/**
	 * Filled by updateUserItem with the CAN id of the user record returned for the selected CAN.
	 */
	private JLabel canIdValue;

	private JLabel userLabel;
	private JLabel userValue;

	private JLabel refreshDetailIntervalLabel;
	private JTextField refreshDetailIntervalValue;
	private JButton updateDetailIntervalButton;

	private JPanel deviceListPanel;
	private JLabel deviceUpdateDTLabel;
	private JLabel deviceUpdateDTValue;
	private GenericTableScrollPane devicesListTableSP;
	private JPanel connectionListPanel;
	private JLabel connectionUpdateDTLabel;
	private JLabel connectionUpdateDTValue;
	private GenericTableScrollPane connectionListTableSP;
	private JPanel connectionMatrixPanel;
	private JLabel matrixUpdateDTLabel;
	private JLabel matrixUpdateDTValue;
	private GenericTableScrollPane matrixTableSP;
	private JPanel outputBufferPanel;

	private JLabel numOfStreamsLabel;
	private JLabel numOfStreamsValue;
	private JLabel outContainerSizeLabel;
	private JLabel outContainerSizeValue;
	private JLabel sendBufferSizeLabel;
	private JLabel sendBufferSizeValue;
	private JLabel outputUpdateDTLabel;
	private JLabel outputUpdateDTValue;

	private GenericTableScrollPane outputDataStreamTableSP;
	private JPanel debugPanel;
	private GenericTextScrollPane debugMessagesPane;
	private JButton clearDebugMessagesButton;
	private JPanel inconsistentCansPanel;
	private JButton findInconsistenciesButton;
	private GenericTableScrollPane inconsistenciesTableSP;
	private JPanel serverInconsistPanel;
	private JButton retrieveServerInconsistButton;
	private JButton clearServerInconsistButton;
	private GenericTableScrollPane serverInconsistTableSP;
	/**
	 * Shows the full stack trace of the selected server-inconsistency row. It is cleared before
	 * each write, so it holds at most one trace.
	 */
	private GenericTextScrollPane stackDetailsPane;
	private JPanel detailedCansPanel;
	private JButton retrieveDetailedCansButton;
	private GenericTableScrollPane detailedCansTableSP;

	/**
	 * Maps a server IP address string to an Integer row index in csTableSP. updateCsList writes
	 * it, and type-1 updates read it to rewrite that server's row instead of appending a new one.
	 */
	private IndexedHashMap ipAddressToTableRowIndex;



	/**
	 * Registers itself for window events so closing the frame ends the program, places the frame
	 * at the screen origin at the configured size, then builds everything in init. A
	 * WrappedException from init, which includes facade construction, is passed on to the caller.
	 */
	public ManageDiagConsoleUI() throws WrappedException
	{
		super("Server Management/Diagnostic Console");
		this.addWindowListener(this);
		int x = 0;
		int y = 0;
		this.setBounds(x, y, FRAMEWIDTH, FRAMEHEIGHT);
		init();
	}




	/**
	 * The facade is built first because the host and both interval fields take their starting text
	 * from its getters. Tables and tabs are then created, selection listeners added, and layout
	 * done last. Nothing contacts a server here; that starts only when the start button is
	 * pressed.
	 */
	public void init() throws WrappedException
	{
		
		///////////////////////////
		// misc init
		///////////////////////////
		
		mdFacade = new ManageDiagFacade(this);
		

		//////////////////////////
		// cs list init
		//////////////////////////

		csListPanel = new JPanel();

		aggregatorHostLabel = new JLabel("Aggregator Host:");
		aggregatorHostValue = new JTextField(10);
		aggregatorHostValue.setText( String.valueOf(mdFacade.getConsoleHost()) );
		aggregatorStartButton = new JButton("start");
		aggregatorStartButton.addActionListener(this);

		refreshIntervalLabel = new JLabel("Refresh Interval (sec):");
		refreshIntervalValue = new JTextField(10);
		refreshIntervalValue.setText( String.valueOf(mdFacade.getRefreshInterval()) );
		updateIntervalButton = new JButton("update");
		updateIntervalButton.addActionListener(this);

		csTableSP = new GenericTableScrollPane();
		// The model is emptied before any rows are added, so the first server row has index 0,
		// which the indexes stored in ipAddressToTableRowIndex depend on.
		csTableSP.getTableModel().deleteAllRows();
		// The column order must match the row vectors built in updateCsList and in the type-1
		// branch. tableCellSelected reads "CS Name" and "IP Address" by these exact strings.
		csTableSP.getTableModel().setColumnNames( CollectionUtilities.toVector( new Object[] {"CS Name",  "IP Address", "# of CANs", "# of Connections", "Date/Time"}));
		
		ipAddressToTableRowIndex = new IndexedHashMap();

		/////////////////////////////////
		// cans in cs list init
		/////////////////////////////////

		canListPanel = new JPanel();

		monitoredCanLabel = new JLabel("Monitored Can Id:");
		monitoredCanValue = new JTextField(10);
		monitoredCanUpdateButton = new JButton("update");
		monitoredCanUpdateButton.addActionListener(this);
		monitoredCanResetButton = new JButton("reset");
		monitoredCanResetButton.addActionListener(this);

		canListUpdateLabel = new JLabel("Last Updated:");
		canListUpdateValue = new JLabel();

		csNameLabel = new JLabel("Connection Server:");
		csNameValue = new JLabel();
		csIPLabel = new JLabel("IP Address:");
		csIPValue = new JLabel();

		cansTableSP = new GenericTableScrollPane();
		cansTableSP.getTableModel().deleteAllRows();
		// tableCellSelected reads the selected CAN through the exact column name "CAN Id", and
		// that value must be an Integer because it is cast that way.
		cansTableSP.getTableModel().setColumnNames( CollectionUtilities.toVector( new Object[] {"CAN Id", "# of connections"}));
		cansTableSP.getTableModel().setColumnSortable("CAN Id", true);
		cansTableSP.getTableModel().setColumnSortable("# of connections", true);

		
		////////////////////////////////
		// details display init
		////////////////////////////////
				
		detailsPanel = new JPanel();

		// Sized from the frame. With a FrameHeight of 800 the second argument is 800 / 2 - 100 =
		// 300, and the first is the full frame width.
		detailsTabbedPane = new GenericTabbedPane(FRAMEWIDTH, FRAMEHEIGHT / 2 - 100);

		canIdLabel = new JLabel("CAN Id:");
		canIdValue = new JLabel();

		userLabel = new JLabel("User:");
		userValue = new JLabel();

		refreshDetailIntervalLabel = new JLabel("Details Refresh Interval (sec): ");
		refreshDetailIntervalValue = new JTextField(10);
		refreshDetailIntervalValue.setText( String.valueOf(mdFacade.getRefreshDetailsInterval()) );
		updateDetailIntervalButton = new JButton("update");
		updateDetailIntervalButton.addActionListener(this);

		deviceListPanel = new JPanel();
		deviceListPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		deviceUpdateDTLabel = new JLabel("Last Updated: ");
		deviceUpdateDTValue = new JLabel();
		devicesListTableSP = new GenericTableScrollPane();
		devicesListTableSP.getTableModel().deleteAllRows();
		// The order matches the device row vector in updateCanDetails: CAN, connection, device id,
		// type, name, status.
		devicesListTableSP.getTableModel().setColumnNames( CollectionUtilities.toVector( new Object[] {"CAN Id", "Conn Id", "Device Id", "Device Type", "Device Name", "Status"}));
		devicesListTableSP.getTableModel().setColumnSortable("Conn Id", true);
		// The handle constant is the tab's key and the second argument is the title the user sees.
		detailsTabbedPane.addTab(DEVICELIST_TAB_HANDLE, "WIS Devices", deviceListPanel);
		
		connectionListPanel = new JPanel();
		connectionListPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		connectionUpdateDTLabel = new JLabel("Last Updated: ");
		connectionUpdateDTValue = new JLabel();
		connectionListTableSP = new GenericTableScrollPane();
		connectionListTableSP.getTableModel().deleteAllRows();
		// "Bytes Sent" comes before "Bytes Received", and updateCanDetails places the sent value
		// first in its row vector to match, even though it reads the two values in the opposite
		// order.
		connectionListTableSP.getTableModel().setColumnNames( CollectionUtilities.toVector( new Object[] {"CH Index", "Source IP", "Source Port", "Conn Id", "Bytes Sent", "Bytes Received", "Interval"}));
		connectionListTableSP.getTableModel().setColumnSortable("Conn Id", true);
		detailsTabbedPane.addTab(CONNLIST_TAB_HANDLE, "Connections", connectionListPanel);
		
		connectionMatrixPanel = new JPanel();
		connectionMatrixPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		matrixUpdateDTLabel = new JLabel("Last Updated: ");
		matrixUpdateDTValue = new JLabel();
		matrixTableSP = new GenericTableScrollPane();
		matrixTableSP.getTableModel().deleteAllRows();
		// The matrix and inconsistency tables share these five columns because both are filled
		// from DeviceLocationBean fields in the same order.
		matrixTableSP.getTableModel().setColumnNames( CollectionUtilities.toVector( new Object[] {"Can Id", "Conn Id", "Device Registry", "Connection Can Manager", "Device Manager"}));
		matrixTableSP.getTableModel().setColumnSortable("Conn Id", true);
		detailsTabbedPane.addTab(CONNMATRIX_TAB_HANDLE, "Conn Matrix", connectionMatrixPanel);
		
		outputBufferPanel = new JPanel();
		outputBufferPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		numOfStreamsLabel = new JLabel("# of streams: ");
		numOfStreamsValue = new JLabel();
		outContainerSizeLabel = new JLabel("OPC size: ");
		outContainerSizeValue = new JLabel();
		sendBufferSizeLabel = new JLabel("send buffer size: ");
		sendBufferSizeValue = new JLabel();
		outputUpdateDTLabel = new JLabel("Last Updated: ");
		outputUpdateDTValue = new JLabel();
		
		outputDataStreamTableSP = new GenericTableScrollPane();
		outputDataStreamTableSP.getTableModel().deleteAllRows();
		// Ten columns, matching the ten values taken from each ConfirmDataManageDiagBean in
		// updateCanDetails.
		outputDataStreamTableSP.getTableModel().setColumnNames( CollectionUtilities.toVector( new Object[] {"Stream Id", "Source Id", "Destination Ids", "Payload Length", "Total Segments", "Created", "Last Activity", "Last Done", "raw isDone", "isDone"}));
		detailsTabbedPane.addTab(OUTPUTBUFFER_TAB_HANDLE, "Output Buffer", outputBufferPanel);
		
		debugPanel = new JPanel();
		debugPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		// Debug text is appended by type-4 updates and removed only by the clear button, so it
		// grows until cleared.
		debugMessagesPane = new GenericTextScrollPane(FRAMEWIDTH, FRAMEHEIGHT / 2 - 100);
		clearDebugMessagesButton = new JButton("clear");
		clearDebugMessagesButton.addActionListener(this);
		detailsTabbedPane.addTab(DEBUG_MSGS_TAB_HANDLE, "Debug Messages", debugPanel);
		
		
		inconsistentCansPanel = new JPanel();
		inconsistentCansPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		findInconsistenciesButton = new JButton("find");
		findInconsistenciesButton.addActionListener(this);
		inconsistenciesTableSP = new GenericTableScrollPane();
		inconsistenciesTableSP.getTableModel().deleteAllRows();
		inconsistenciesTableSP.getTableModel().setColumnNames( CollectionUtilities.toVector( new Object[] {"Can Id", "Conn Id", "Device Registry", "Connection Can Manager", "Device Manager"}));
		detailsTabbedPane.addTab(INCONSISTENT_TAB_HANDLE, "Inconsistent Cans", inconsistentCansPanel);
		
		
		serverInconsistPanel = new JPanel();
		serverInconsistPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		retrieveServerInconsistButton = new JButton("retrieve");
		retrieveServerInconsistButton.addActionListener(this);
		clearServerInconsistButton = new JButton("clear");
		clearServerInconsistButton.addActionListener(this);
		serverInconsistTableSP = new GenericTableScrollPane();
		serverInconsistTableSP.getTableModel().deleteAllRows();
		// updateServerInconsist fills the "Stack Trace" column with the full trace string, and a
		// row selection reads it by this name to show it in stackDetailsPane.
		serverInconsistTableSP.getTableModel().setColumnNames( CollectionUtilities.toVector( new Object[] {"Can Id", "Conn Id", "Stack Trace"}));
		serverInconsistTableSP.getTableModel().setColumnSortable("Can Id", true);
		serverInconsistTableSP.getTableModel().setColumnSortable("Conn Id", true);
		// Half the frame width, so the trace appears beside the buttons rather than across the
		// whole tab.
		stackDetailsPane = new GenericTextScrollPane(FRAMEWIDTH / 2, FRAMEHEIGHT / 2 - 100);
		detailsTabbedPane.addTab(SERVER_INCONSIST_TAB_HANDLE, "Server Inconsistency", serverInconsistPanel);
		
		detailedCansPanel = new JPanel();
		detailedCansPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		retrieveDetailedCansButton = new JButton("retrieve");
		retrieveDetailedCansButton.addActionListener(this);
		detailedCansTableSP = new GenericTableScrollPane();
		detailedCansTableSP.getTableModel().deleteAllRows();
		// "LC Running" shows the CAN bean's getLabClientKeepRunning value; six of the seven
		// columns are made sortable below.
		detailedCansTableSP.getTableModel().setColumnNames( CollectionUtilities.toVector( new Object[] {"User Name", "Can Id", "# of connections", "# of streams", "OPC size", "send buffer size", "LC Running"}));
		detailedCansTableSP.getTableModel().setColumnSortable("User Name", true);
		detailedCansTableSP.getTableModel().setColumnSortable("Can Id", true);
		detailedCansTableSP.getTableModel().setColumnSortable("# of connections", true);
		detailedCansTableSP.getTableModel().setColumnSortable("# of streams", true);
		detailedCansTableSP.getTableModel().setColumnSortable("OPC size", true);
		detailedCansTableSP.getTableModel().setColumnSortable("send buffer size", true);
		detailsTabbedPane.addTab(DETAILED_CANS_TAB_HANDLE, "Detailed Cans", detailedCansPanel);
		
		// listen for row selections in these tables
		csTableSP.getTable().addTableListener(this, 1);
		cansTableSP.getTable().addTableListener(this, 1);
		serverInconsistTableSP.getTable().addTableListener(this, 1);


		//////////////////////
		// layout 
		/////////////////////
		
		csListPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		// Each panel gets its own layout helper; components fill a row from left to right and
		// nextRow starts a new one.
		UILayoutUtility csListPanelLayout = new UILayoutUtility(csListPanel);
		csListPanelLayout.appendToRowWeighted(aggregatorHostLabel, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		csListPanelLayout.appendToRowWeighted(aggregatorHostValue, 1, 1, 10, GridBagConstraints.HORIZONTAL, 1, 1, 0, 0);
		csListPanelLayout.appendToRowWeighted(aggregatorStartButton, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		csListPanelLayout.nextRow();
		csListPanelLayout.appendToRowWeighted(refreshIntervalLabel, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		csListPanelLayout.appendToRowWeighted(refreshIntervalValue, 1, 1, 10, GridBagConstraints.HORIZONTAL, 1, 1, 0, 0);
		csListPanelLayout.appendToRowWeighted(updateIntervalButton, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		csListPanelLayout.nextRow();
		// The first numeric argument equals the number of controls in each row above (three here),
		// so the table spans beneath all of them; weight 20 gives it the spare height.
		csListPanelLayout.appendToRowWeighted(csTableSP, 3, 1, 10, GridBagConstraints.BOTH, 1, 20, 0, 0);
		csListPanelLayout.nextRow();
		
		canListPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		UILayoutUtility canListPanelLayout = new UILayoutUtility(canListPanel);
		canListPanelLayout.appendToRowWeighted(monitoredCanLabel, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		canListPanelLayout.appendToRowWeighted(monitoredCanValue, 1, 1, 10, GridBagConstraints.HORIZONTAL, 1, 1, 0, 0);
		canListPanelLayout.appendToRowWeighted(monitoredCanUpdateButton, 1, 1, 10, GridBagConstraints.NONE, 0.5, 1, 0, 0);
		canListPanelLayout.appendToRowWeighted(monitoredCanResetButton, 1, 1, 10, GridBagConstraints.NONE, 0.5, 1, 0, 0);
		canListPanelLayout.nextRow();
		canListPanelLayout.appendToRowWeighted(canListUpdateLabel, 1, 1, 10, GridBagConstraints.NONE, 0.5, 1, 0, 0);
		canListPanelLayout.appendToRowWeighted(canListUpdateValue, 1, 1, 10, GridBagConstraints.NONE, 0.5, 1, 0, 0);
		canListPanelLayout.nextRow();
		canListPanelLayout.appendToRowWeighted(csNameLabel, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		canListPanelLayout.appendToRowWeighted(csNameValue, 1, 1, 10, GridBagConstraints.HORIZONTAL, 1, 1, 0, 0);
		canListPanelLayout.appendToRowWeighted(csIPLabel, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		canListPanelLayout.appendToRowWeighted(csIPValue, 1, 1, 10, GridBagConstraints.HORIZONTAL, 1, 1, 0, 0);
		canListPanelLayout.nextRow();
		// Spans four, the count of components in the server name and IP row above it.
		canListPanelLayout.appendToRowWeighted(cansTableSP, 4, 1, 10, GridBagConstraints.BOTH, 1, 30, 0, 0);
		canListPanelLayout.nextRow();


		detailsPanel.setBackground(GenericPanel.DEFAULT_BACKGROUND);
		UILayoutUtility detailsPanelLayout = new UILayoutUtility(detailsPanel);
		detailsPanelLayout.appendToRowWeighted(refreshDetailIntervalLabel, 1, 1, 13, GridBagConstraints.NONE, 1, 1, 0, 0);
		detailsPanelLayout.appendToRowWeighted(refreshDetailIntervalValue, 1, 1, 17, GridBagConstraints.HORIZONTAL, 1, 1, 0, 0);
		detailsPanelLayout.appendToRowWeighted(updateDetailIntervalButton, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		detailsPanelLayout.appendToRowWeighted(canIdLabel, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		detailsPanelLayout.appendToRowWeighted(canIdValue, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		detailsPanelLayout.appendToRowWeighted(userLabel, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		detailsPanelLayout.appendToRowWeighted(userValue, 1, 1, 10, GridBagConstraints.NONE, 1, 1, 0, 0);
		detailsPanelLayout.nextRow();
		// Spans the seven controls of the interval and CAN/user row, so the tabs sit under the
		// whole row.
		detailsPanelLayout.appendToRowWeighted(detailsTabbedPane, 7, 1, 10, GridBagConstraints.BOTH, 1, 30, 0, 0);
		detailsPanelLayout.nextRow();

		UILayoutUtility deviceListPanelLayout = new UILayoutUtility(deviceListPanel);
		deviceListPanelLayout.appendToRowWeighted(deviceUpdateDTLabel, 1, 1, 13, GridBagConstraints.NONE, 10, 1, 0, 0);
		deviceListPanelLayout.appendToRowWeighted(deviceUpdateDTValue, 1, 1, 17, GridBagConstraints.NONE, 1, 1, 0, 0);
		deviceListPanelLayout.nextRow();
		deviceListPanelLayout.appendToRowWeighted(devicesListTableSP, 2, 1, 10, GridBagConstraints.BOTH, 1, 20, 0, 0);
		deviceListPanelLayout.nextRow();

				
		UILayoutUtility connectionListPanelLayout = new UILayoutUtility(connectionListPanel);
		connectionListPanelLayout.appendToRowWeighted(connectionUpdateDTLabel, 1, 1, 13, GridBagConstraints.NONE, 10, 1, 0, 0);
		connectionListPanelLayout.appendToRowWeighted(connectionUpdateDTValue, 1, 1, 17, GridBagConstraints.NONE, 1, 1, 0, 0);
		connectionListPanelLayout.nextRow();
		connectionListPanelLayout.appendToRowWeighted(connectionListTableSP, 2, 1, 10, GridBagConstraints.BOTH, 1, 20, 0, 0);
		connectionListPanelLayout.nextRow();
		
		UILayoutUtility connMatrixPanelLayout = new UILayoutUtility(connectionMatrixPanel);
		connMatrixPanelLayout.appendToRowWeighted(matrixUpdateDTLabel, 1, 1, 13, GridBagConstraints.NONE, 10, 1, 0, 0);
		connMatrixPanelLayout.appendToRowWeighted(matrixUpdateDTValue, 1, 1, 17, GridBagConstraints.NONE, 1, 1, 0, 0);
		connMatrixPanelLayout.nextRow();
		connMatrixPanelLayout.appendToRowWeighted(matrixTableSP, 2, 1, 10, GridBagConstraints.BOTH, 1, 20, 0, 0);
		connMatrixPanelLayout.nextRow();
		
		UILayoutUtility outputBufferPanelLayout = new UILayoutUtility(outputBufferPanel);
		outputBufferPanelLayout.appendToRowWeighted(numOfStreamsLabel, 1, 1, 13, GridBagConstraints.NONE, 1, 1, 0, 0);
		outputBufferPanelLayout.appendToRowWeighted(numOfStreamsValue, 1, 1, 17, GridBagConstraints.NONE, 1, 1, 0, 0);
		outputBufferPanelLayout.appendToRowWeighted(outContainerSizeLabel, 1, 1, 13, GridBagConstraints.NONE, 1, 1, 0, 0);
		outputBufferPanelLayout.appendToRowWeighted(outContainerSizeValue, 1, 1, 17, GridBagConstraints.NONE, 1, 1, 0, 0);
		outputBufferPanelLayout.appendToRowWeighted(sendBufferSizeLabel, 1, 1, 13, GridBagConstraints.NONE, 1, 1, 0, 0);
		outputBufferPanelLayout.appendToRowWeighted(sendBufferSizeValue, 1, 1, 17, GridBagConstraints.NONE, 1, 1, 0, 0);
		outputBufferPanelLayout.appendToRowWeighted(outputUpdateDTLabel, 1, 1, 13, GridBagConstraints.NONE, 1, 1, 0, 0);
		outputBufferPanelLayout.appendToRowWeighted(outputUpdateDTValue, 1, 1, 17, GridBagConstraints.NONE, 1, 1, 0, 0);
		outputBufferPanelLayout.nextRow();
		// Spans the eight label and value pairs of the buffer summary row.
		outputBufferPanelLayout.appendToRowWeighted(outputDataStreamTableSP, 8, 1, 10, GridBagConstraints.BOTH, 1, 20, 0, 0);
		outputBufferPanelLayout.nextRow();

		
		UILayoutUtility debugPanelLayout = new UILayoutUtility(debugPanel);
		debugPanelLayout.appendToRowWeighted(clearDebugMessagesButton, 1, 1, 13, GridBagConstraints.NONE, 1, 1, 0, 0);
		debugPanelLayout.nextRow();
		debugPanelLayout.appendToRowWeighted(debugMessagesPane, 1, 1, 10, GridBagConstraints.BOTH, 1, 20, 0, 0);
		debugPanelLayout.nextRow();
		
		
		UILayoutUtility inconsistentCansLayout = new UILayoutUtility(inconsistentCansPanel);
		inconsistentCansLayout.appendToRowWeighted(findInconsistenciesButton, 1, 1, 13, GridBagConstraints.NONE, 1, 1, 0, 0);
		inconsistentCansLayout.nextRow();
		inconsistentCansLayout.appendToRowWeighted(inconsistenciesTableSP, 1, 1, 10, GridBagConstraints.BOTH, 1, 20, 0, 0);
		inconsistentCansLayout.nextRow();
		
		UILayoutUtility serverInconsistLayout = new UILayoutUtility(serverInconsistPanel);
		serverInconsistLayout.appendToRowWeighted(retrieveServerInconsistButton, 1, 1, 13, GridBagConstraints.NONE, 1, 1, 0, 0);
		serverInconsistLayout.appendToRowWeighted(clearServerInconsistButton, 1, 1, 13, GridBagConstraints.NONE, 1, 1, 0, 0);
		// The trace pane covers two rows, beside both the button row and the table row, while the
		// table below spans the two button columns.
		serverInconsistLayout.appendToRowWeighted(stackDetailsPane, 1, 2, 10, GridBagConstraints.BOTH, 20, 20, 0, 0);
		serverInconsistLayout.nextRow();
		serverInconsistLayout.appendToRowWeighted(serverInconsistTableSP, 2, 1, 10, GridBagConstraints.BOTH, 1, 20, 0, 0);
		serverInconsistLayout.nextRow();
		
		UILayoutUtility canDetailsLayout = new UILayoutUtility(detailedCansPanel);
		canDetailsLayout.appendToRowWeighted(retrieveDetailedCansButton, 1, 1, 13, GridBagConstraints.NONE, 1, 1, 0, 0);
		canDetailsLayout.nextRow();
		canDetailsLayout.appendToRowWeighted(detailedCansTableSP, 2, 1, 10, GridBagConstraints.BOTH, 1, 20, 0, 0);
		canDetailsLayout.nextRow();

		
		// The server list goes on the left and the CAN list on the right. With a FrameWidth of
		// 1000 the divider starts at 500.
		JSplitPane csCanSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		csCanSplitPane.setLeftComponent(csListPanel);
		csCanSplitPane.setRightComponent(canListPanel);
		csCanSplitPane.setDividerLocation(FRAMEWIDTH / 2);

		// The top pair sits over the details panel; with a FrameHeight of 800 this divider starts
		// at 400.
		JSplitPane csCanDetailsSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		csCanDetailsSplitPane.setTopComponent(csCanSplitPane);
		csCanDetailsSplitPane.setBottomComponent(detailsPanel);
		csCanDetailsSplitPane.setDividerLocation(FRAMEHEIGHT / 2);

		// The content pane holds only the outer split. The 5-pixel insets are set just for this
		// one component and then reset.
		UILayoutUtility contentPaneLayout = new UILayoutUtility(this.getContentPane());
		contentPaneLayout.setInsets(5, 5, 5, 5);
		contentPaneLayout.appendToRowWeighted(csCanDetailsSplitPane, 1, 1, 10, GridBagConstraints.BOTH, 1, 1, 0, 0);
		contentPaneLayout.resetInsets();
		
	}


	/**
	 * The steps run in order: facade init, tunnel request, server list retrieval, then refresh
	 * threads. A WrappedException at any step skips the rest and is only printed, so after a
	 * failure the refresh threads are never started.
	 */
	public void startAggregator()
	{
		try
		{
			////////////////////////////////////////////////////
			// start server mgmt facade
			////////////////////////////////////////////////////
			mdFacade.init();

			///////////////////////////////
			// retrieve console tunnel and request connections list
			///////////////////////////////
			mdFacade.requestTunnel();
			mdFacade.retrieveCsManageDiagBeans();
			mdFacade.startRefreshThreads();
		}
		catch (WrappedException ex)
		{
			ex.printStackTrace();
		}
	}


	/**
	 * Adds a table row for each connection server bean and remembers the row index by IP address.
	 * @param csManageDiagBeans
	 */
	public void updateCsList(ListBean csManageDiagBeans)
	{

	
		// Rows are appended without clearing the table. The index recorded for each address is the
		// loop index i, so it equals the table row only if the table was empty when the call
		// began.
		CsManageDiagBean tmpCSManageDiagBean = null;
		String tmpCSName = null;
		String tmpIpAddress = null;
		Integer tmpCansCount = null;
		Integer tmpConnCount = null;
		try
		{
			// One timestamp is taken for the whole call, so every row added here shows the same
			// Date/Time; a later type-1 update gives its row a new time.
			DateTime currentDT = DateTime.getCurrentDateTime();
			for (int i = 0; i < csManageDiagBeans.size(); i++)
			{
				tmpCSManageDiagBean = (CsManageDiagBean) csManageDiagBeans.getChild(i);
	
				tmpCSName = tmpCSManageDiagBean.getCsName();
				tmpIpAddress = tmpCSManageDiagBean.getIpAddress();
				tmpCansCount = tmpCSManageDiagBean.getNumOfCansManaged();
				tmpConnCount = tmpCSManageDiagBean.getTotalNumOfConnections();
	
				// If addRow throws, the catch lies outside the loop, so this server's address is
				// not recorded and the servers after it are skipped.
				csTableSP.getTableModel().addRow( CollectionUtilities.toVector( new Object[] {tmpCSName, tmpIpAddress, tmpCansCount, tmpConnCount, currentDT}));
				ipAddressToTableRowIndex.put(tmpIpAddress, new Integer(i));
			}
		}
		catch (WrappedException ex)
		{
			ex.printStackTrace();
		}
	}

	public void updateCanDetails(CsManageDiagBean csManageDiagBean)
	{
		try
		{
			// Each tab gets its own current-time reading. A failure reading the time skips the
			// remaining stamps, but the tables below are still filled.
			deviceUpdateDTValue.setText( DateTime.getCurrentDateTime().toString() );
			connectionUpdateDTValue.setText( DateTime.getCurrentDateTime().toString() );
			matrixUpdateDTValue.setText( DateTime.getCurrentDateTime().toString() );
		}
		catch (WrappedException ex)
		{
			ex.printStackTrace();
		}
		
		////////////////////////////
		// populate device list
		////////////////////////////

		IndexedHashMap canIdToBeanMap = csManageDiagBean.getCanIdToBeanMap();
		// Only the map's entry at index 0 is read, so all four tabs describe the first CAN in the
		// bean passed in.
		CanManageDiagBean canManageDiagBean = (CanManageDiagBean) canIdToBeanMap.getValue(0);
		// Each section empties its table before refilling it, so every call replaces the previous
		// contents instead of adding to them.
		devicesListTableSP.getTableModel().deleteAllRows();
		IndexedHashMap deviceIdToBeanMap = canManageDiagBean.getDeviceIdToBeanMap();
		for (int i = 0 ; i < deviceIdToBeanMap.size(); i++)
		{
			DeviceInfoBean tmpDeviceManageDiagBean = (DeviceInfoBean)deviceIdToBeanMap.getValue(i);
			// Null device entries are skipped, and a failed addRow is printed and skipped, so one
			// bad row does not stop the rest.
			if (tmpDeviceManageDiagBean != null)
			{
				Integer tmpCanId = tmpDeviceManageDiagBean.getCanId();
				Integer tmpConnId = tmpDeviceManageDiagBean.getConnectionId();
				Long tmpDeviceId = tmpDeviceManageDiagBean.getDeviceId();
				Long tmpDeviceType = tmpDeviceManageDiagBean.getDeviceTypeId();
				String tmpDeviceName = tmpDeviceManageDiagBean.getDeviceName();
				Boolean tmpStatus = tmpDeviceManageDiagBean.getConnectionStatus();
		
		
				Vector newRow = CollectionUtilities.toVector( new Object[] {tmpCanId, tmpConnId, tmpDeviceId, tmpDeviceType, tmpDeviceName, tmpStatus});
				try
				{
					devicesListTableSP.getTableModel().addRow(newRow);
				}
				catch (WrappedException ex1)
				{
					ex1.printStackTrace();
				}
			}
		}

		
		////////////////////////////
		// populate connection list
		////////////////////////////

		connectionListTableSP.getTableModel().deleteAllRows();
		List connectionBeans = canManageDiagBean.getConnectionBeans();
		for (int i = 0; i < connectionBeans.size(); i++)
		{
			ConnectionStatsBean tmpConnectionManageDiagBean = (ConnectionStatsBean)connectionBeans.get(i);
			if (tmpConnectionManageDiagBean != null)
			{
				Integer tmpCHIndex = tmpConnectionManageDiagBean.getCanHandlersIndex();
				String tmpSourceIpAddress = tmpConnectionManageDiagBean.getSourceIpAddress();
				Integer tmpSourcePort = tmpConnectionManageDiagBean.getSourcePort();
				Integer tmpConnectionId = tmpConnectionManageDiagBean.getConnectionId();
				Long tmpReceivedBytes = tmpConnectionManageDiagBean.getBytesReceived();
				Long tmpSentBytes = tmpConnectionManageDiagBean.getBytesSent();
				Integer tmpInterval = tmpConnectionManageDiagBean.getInterval();
		
		
				// The sent value is placed before the received value to match the "Bytes Sent",
				// "Bytes Received" column order.
				Vector newRow = CollectionUtilities.toVector( new Object[] {tmpCHIndex, tmpSourceIpAddress, tmpSourcePort, tmpConnectionId, tmpSentBytes, tmpReceivedBytes, tmpInterval});
				try
				{
					connectionListTableSP.getTableModel().addRow(newRow);
				}
				catch (WrappedException ex2)
				{
					ex2.printStackTrace();
				}
			}
		}	

		///////////////////////////////////
		// populate output buffer
		///////////////////////////////////

		outputDataStreamTableSP.getTableModel().deleteAllRows();
		List confirmDataBeans = canManageDiagBean.getConfirmDataBeans();
		try
		{	
			// The stream count is the raw list size, including any null entries that the loop
			// below skips. For example, a list of five with one null shows 5 while the table gets
			// four rows.
			numOfStreamsValue.setText( String.valueOf(confirmDataBeans.size()) );
			outContainerSizeValue.setText( String.valueOf(canManageDiagBean.getOutputPacketContainerSize()) );
			sendBufferSizeValue.setText( String.valueOf(canManageDiagBean.getSendBufferSize()) );
			outputUpdateDTValue.setText( DateTime.getCurrentDateTime().toString() );
		}
		catch (WrappedException ex2)
		{
			ex2.printStackTrace();
		}
		for (int i = 0; i < confirmDataBeans.size(); i++)
		{
			ConfirmDataManageDiagBean tmpConfirmDataBean = (ConfirmDataManageDiagBean) confirmDataBeans.get(i);
			
			if (tmpConfirmDataBean != null)
			{
				try
				{
					Integer tmpStreamId = tmpConfirmDataBean.getDataStreamId();
					Integer tmpSourceId = tmpConfirmDataBean.getSourceId();
					List tmpDestIdList = tmpConfirmDataBean.getDestinationIds();
					Long tmpPayloadLength = tmpConfirmDataBean.getPayloadLength();
					Integer tmpTotalSegments = tmpConfirmDataBean.getTotalSegments();
					// The creation, activity and done times arrive as long values and are wrapped
					// in DateTime so the table shows dates.
					DateTime tmpCreated = new DateTime( tmpConfirmDataBean.getCreationTime().longValue() );
					DateTime tmpLastActivity = new DateTime( tmpConfirmDataBean.getLastActivityTime().longValue() );
					DateTime tmpLastDone = new DateTime( tmpConfirmDataBean.getLastIsDoneTime().longValue() );
					Boolean tmpRawIsDone = tmpConfirmDataBean.getRawIsDone();
					Boolean tmpIsDone = tmpConfirmDataBean.getIsDone();
				
					Vector newRow = CollectionUtilities.toVector( new Object[] {tmpStreamId, tmpSourceId, tmpDestIdList, tmpPayloadLength, tmpTotalSegments, tmpCreated, tmpLastActivity, tmpLastDone, tmpRawIsDone, tmpIsDone});
					outputDataStreamTableSP.getTableModel().addRow(newRow);
				}
				catch (WrappedException ex1)
				{
					ex1.printStackTrace();
				}
			}
			
		}

		///////////////////////////////////
		// populate connection matrix
		///////////////////////////////////
		
		matrixTableSP.getTableModel().deleteAllRows();
		List connectionMatrix = canManageDiagBean.getConnectionMatrix();
		// The matrix list may be null; the table has already been cleared, so it then stays empty.
		if (connectionMatrix != null)
		{	
			for (int i = 0; i < connectionMatrix.size(); i++)
			{
				DeviceLocationBean tmpConnBean = (DeviceLocationBean) connectionMatrix.get(i);
				Integer tmpCanId = tmpConnBean.getCanId();
				Integer tmpConnId = tmpConnBean.getConnectionId();
				
				Boolean inDR = tmpConnBean.getInDeviceRegistry();
				Boolean inCCM = tmpConnBean.getInConnCanManager();
				Boolean inDM = tmpConnBean.getInDeviceManager();	

	                	
				Vector newRow = CollectionUtilities.toVector(new Object[] {tmpCanId, tmpConnId, inDR, inCCM, inDM});
				try
				{
					matrixTableSP.getTableModel().addRow(newRow);
				}
				catch (WrappedException ex3)
				{

					ex3.printStackTrace();
				}
			}
		}

		
	}



	/**
	 * Builds the frame and shows it. Any exception during construction, including facade setup, is
	 * printed and no window appears.
	 */
	public static void main(String[] args)
	{
		try
		{
			ManageDiagConsoleUI consoleUI = new ManageDiagConsoleUI();
			consoleUI.show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}



	/**
	 * WindowListener needs all seven methods; only windowClosing and windowIconified do anything.
	 */
	public void windowActivated(WindowEvent e)
	{
	}



	public void windowClosed(WindowEvent e)
	{
	}



	/**
	 * Ends the whole JVM, which also stops any threads the facade started; the facade is not
	 * called first.
	 */
	public void windowClosing(WindowEvent event)
	{
		log.debug("---> ManageDiagConsoleUI.java::windowClosing()");
		System.exit(0);
	}



	public void windowDeactivated(WindowEvent e)
	{
	}



	public void windowDeiconified(WindowEvent e)
	{
	}



	public void windowIconified(WindowEvent event)
	{
		log.debug("---> ManageDiagConsoleUI.java::windowIconified()");
	}



	public void windowOpened(WindowEvent e)
	{
	}



	/**
	 * Dispatches an update from the facade to the matching part of the console, by event type.
	 * @param update
	 */
	public void receiveManageDiagUpdate(ManageUpdateEvent update)
	{
		// The type number chooses the branch and the class the update object is cast to, so an
		// object of another class throws ClassCastException. A type matching no branch is ignored.
		int updateEventType = update.getUpdateEventType();
		if (updateEventType == 1)
		{
			// single connection server bean changed
			CsManageDiagBean updateObject = (CsManageDiagBean) update.getUpdateObject();
			String csName = updateObject.getCsName();
			String ipAddress = updateObject.getIpAddress();
			Integer numOfCansManaged = updateObject.getNumOfCansManaged();
			Integer totalNumOfConnections = updateObject.getTotalNumOfConnections();

			////////////////////////////////

			int intValue = ( (Integer) ipAddressToTableRowIndex.get(ipAddress) ).intValue();
			try
			{
				DateTime jt = DateTime.getCurrentDateTime();
				Vector vector = CollectionUtilities.toVector( new Object[] {csName, ipAddress, numOfCansManaged, totalNumOfConnections, jt});
				csTableSP.getTableModel().updateRow(intValue, vector);
			} 
			catch (WrappedException ex)
			{
				ex.printStackTrace();
			}
		}
		else if (updateEventType == 2)
		{
			///////////////////////////////
			// update cans in server list
			///////////////////////////////

			try
			{
				canListUpdateValue.setText( DateTime.getCurrentDateTime().toString() );
			}
			catch (WrappedException ex4)
			{
				ex4.printStackTrace();
			}
			// The CAN list is rebuilt in full from the server bean, with rows in the map's index
			// order, so CANs that have gone since the last update disappear.
			cansTableSP.getTableModel().deleteAllRows();

			CsManageDiagBean updateObject = (CsManageDiagBean) update.getUpdateObject();
			
			IndexedHashMap canIdToBeanMap = updateObject.getCanIdToBeanMap();
			for(int k = 0; k < canIdToBeanMap.size(); k++)
			{
				CanManageDiagBean value = (CanManageDiagBean) canIdToBeanMap.getValue(k);
				Integer canId = value.getCanId();
				Integer numOfConnections = value.getNumOfConnections();
				Vector vector = CollectionUtilities.toVector( new Object[] {canId, numOfConnections});
				try
				{
					cansTableSP.getTableModel().addRow(vector);
				}
				catch (WrappedException ex3)
				{
					ex3.printStackTrace();
				}
			}

			


		}
		else if (updateEventType == 3)
		{
			CsManageDiagBean updateObject = (CsManageDiagBean) update.getUpdateObject();
			// This branch passes the server bean straight to updateCanDetails, which fills the
			// device, connection, output buffer and matrix tabs.
			updateCanDetails(updateObject);
		}
		else if (updateEventType == 7)
		{
			
			///////////////////////////////
			// update monitored can id
			///////////////////////////////

			Integer updateObject = (Integer) update.getUpdateObject();
			// A null id leaves the field unchanged.
			if (updateObject != null)
			{
				monitoredCanValue.setText( String.valueOf(updateObject) );
			}

		}
		else if (updateEventType == 4)
		{
			DebugMessageBean updateObject = (DebugMessageBean) update.getUpdateObject();
			DateTime time;
			try
			{
				// The message is written after its time in brackets, e.g. "[<time>] text".
				// Throwable is caught, so a malformed message cannot pass an exception back to the
				// facade.
				time = new DateTime( updateObject.getDateTime() );
				debugMessagesPane.writeLine("[" + time + "]" + " " + updateObject.getMessage());
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();

			}
			

		}
		else if (updateEventType == 5)
		{
			GenericListBean csManageDiagBeans = (GenericListBean) update.getUpdateObject();
			// Delivers the full server list; updateCsList appends its rows.
			updateCsList(csManageDiagBeans);
		}
		else if (updateEventType == 6)
		{
			UserBean userItem = (UserBean) update.getUpdateObject();
			// Shows the CAN id and user named in the user record.
			updateUserItem(userItem);
		}
		else if (updateEventType == 8)
		{
			GenericListBean inconsistentCanListBean = (GenericListBean) update.getUpdateObject();
			// Replaces the inconsistent-CAN table with the list delivered.
			updateInconsistentCans(inconsistentCanListBean);
		}
		else if (updateEventType == 9)
		{
			GenericListBean serverInconsistConnsBean = (GenericListBean) update.getUpdateObject();

			// Replaces the server-inconsistency table with the list delivered.
			updateServerInconsist(serverInconsistConnsBean);
			
		}
		else if (updateEventType == 10)
		{

			try
			{
				// Clears the trace pane and the inconsistency table here in the console; no
				// request is made.
				stackDetailsPane.getDocument().clear();
				serverInconsistTableSP.getTableModel().deleteAllRows();
			}
			catch (WrappedException ex5)
			{
				ex5.printStackTrace();
				
			}
			
			
		}
		else if (updateEventType == 11)
		{
			CsManageDiagBean updateObject = (CsManageDiagBean) update.getUpdateObject();
			// Fills the detailed-CANs table with one row for every CAN of the server bean.
			updateDetailedCans(updateObject);
		}

	}

	/////////////
	/////////////
	
	/**
	 * called by GenericTable when a row is selected from one of the listened tables
	 */
	public void tableCellSelected(GenericTableEvent event)
	{	
		Object source = event.getSource();
		// The event's model is compared by identity with the model of each of the three listened
		// tables to work out which one was clicked.
		GenericVoVTableModel csTableModel = event.getTableModel();
		int selectedRow = event.getSelectedRow();
		log.debug("---> ManageDiagConsoleUI.java::tableCellSelected() source = " + source);
		log.debug("---> ManageDiagConsoleUI.java::tableCellSelected() row = " + selectedRow);

		
		if ( csTableModel == csTableSP.getTableModel() )
		{
			// Values are read by column name, so the column titles set in init must not change.
			String csNameString = (String)csTableSP.getTableModel().getValueAt(selectedRow, "CS Name");
			String csIpString = (String)csTableSP.getTableModel().getValueAt(selectedRow, "IP Address");

	

			// The labels are set before the facade calls, so csIPValue already holds this server's
			// address for later CAN selections and buttons even if the calls fail.
			csNameValue.setText(csNameString);
			csIPValue.setText(csIpString);
			
			try
			{
				// The monitored CAN is requested first, then the CAN statistics; a failure in the
				// first skips the second.
				mdFacade.retrieveMonitoredCan(csIpString);
				mdFacade.updateCanStats(csIpString);
			}
			catch (WrappedException ex1)
			{
				ex1.printStackTrace();
			}
			
		}
		else if ( csTableModel == cansTableSP.getTableModel() )
		{
			// The server address comes from the label set by an earlier server-row selection, so
			// CAN selection relies on that having happened.
			String csIp = csIPValue.getText();
			Integer canId = (Integer) cansTableSP.getTableModel().getValueAt(selectedRow, "CAN Id");
			log.debug("---> ManageDiagConsoleUI.java::tableCellSelected() canId = " + canId);

			try
			{
				// The field is updated at once; then the facade is told to monitor this CAN, the
				// user record is requested and details are requested, and a failure stops the
				// remaining calls.
				monitoredCanValue.setText( String.valueOf(canId) );
				mdFacade.setMonitoredCan(csIp, canId);
				mdFacade.retrieveUserItemForCan(canId);
				mdFacade.updateCanDetails(csIp, canId);
			}
			catch (WrappedException ex2)
			{
				ex2.printStackTrace();
			}
		}
		else if ( csTableModel == serverInconsistTableSP.getTableModel() )
		{
			// The full trace string from the hidden-length column is copied into the detail pane
			// after clearing it, so one trace is shown at a time.
			String stackTrace = (String) serverInconsistTableSP.getTableModel().getValueAt(selectedRow, "Stack Trace");

			try
			{
				stackDetailsPane.getDocument().clear();
				stackDetailsPane.writeLine(stackTrace);
			}
			catch (WrappedException ex3)
			{
				ex3.printStackTrace();
			}
		}
		
	}



	/////////////
	/////////////



	public void updateUserItem(UserBean userItem)
	{
		// The user label combines name and id; a name of "ops" with id 42 shows "ops (42)".
		Integer userItemId = userItem.getUserItemId();
		String userName = userItem.getUserName();
		Integer canId = userItem.getCanId();

		canIdValue.setText( String.valueOf(canId) );
		userValue.setText(userName + " (" + userItemId + ")");
	}

	public void updateInconsistentCans(ListBean inconsistentCanListBean)
	{
		// The table is cleared first, so each result replaces the previous one; every child must
		// be a DeviceLocationBean.
		inconsistenciesTableSP.getTableModel().deleteAllRows();
		
		for (int i = 0; i < inconsistentCanListBean.size(); i++) {
			DeviceLocationBean tmpInconsistencyBean = (DeviceLocationBean) inconsistentCanListBean.getChild(i);
			Integer tmpCanId = tmpInconsistencyBean.getCanId();
			Integer tmpConnId = tmpInconsistencyBean.getConnectionId();

			Boolean inDR = tmpInconsistencyBean.getInDeviceRegistry();
			Boolean inCCM = tmpInconsistencyBean.getInConnCanManager();
			Boolean inDM = tmpInconsistencyBean.getInDeviceManager();	

			Vector newRow = CollectionUtilities.toVector(new Object[] {tmpCanId, tmpConnId, inDR, inCCM, inDM  });
			try
			{
				inconsistenciesTableSP.getTableModel().addRow(newRow);
			}
			catch (WrappedException ex3)
			{
				ex3.printStackTrace();
			}
		}
	}

	public void updateServerInconsist(ListBean serverInconsistConnsBean)
	{
		// The table is cleared first, then one row is added per StackTraceBean child.
		serverInconsistTableSP.getTableModel().deleteAllRows();
		
		for (int i = 0; i < serverInconsistConnsBean.size(); i++) {
			StackTraceBean tmpInconsistencyBean = (StackTraceBean) serverInconsistConnsBean.getChild(i);
			Integer tmpCanId = tmpInconsistencyBean.getCanId();
			Integer tmpConnId = tmpInconsistencyBean.getConnectionId();
			String tmpStackTrace = tmpInconsistencyBean.getStackTrace();
			
			Vector newRow = CollectionUtilities.toVector(new Object[] {tmpCanId, tmpConnId, tmpStackTrace  });
			try
			{
				serverInconsistTableSP.getTableModel().addRow(newRow);
			}
			catch (WrappedException ex3)
			{
				ex3.printStackTrace();
			}
		}
	}
	

	public void updateDetailedCans(CsManageDiagBean csManageDiagBean)
	{
		// Unlike updateCanDetails, which reads only the first CAN, this adds one row for each CAN
		// in the server bean's map, after clearing the table.
		detailedCansTableSP.getTableModel().deleteAllRows();
		
		IndexedHashMap canIdToBeanMap = csManageDiagBean.getCanIdToBeanMap();
		for(int k = 0; k < canIdToBeanMap.size(); k++)
		{
			CanManageDiagBean tmpCanManageDiagBean = (CanManageDiagBean) canIdToBeanMap.getValue(k);
			String tmpUserName = tmpCanManageDiagBean.getUserName();
			Integer tmpCanId = tmpCanManageDiagBean.getCanId();
			Integer tmpConnCount = tmpCanManageDiagBean.getNumOfConnections();
			Integer tmpNumOfStreams = tmpCanManageDiagBean.getNumOfConfirmDataStreams();
			Integer tmpOPCSize = tmpCanManageDiagBean.getOutputPacketContainerSize();
			Integer tmpSBSize = tmpCanManageDiagBean.getSendBufferSize();
			Boolean tmpKeepRunning = tmpCanManageDiagBean.getLabClientKeepRunning();
			
			Vector newRow = CollectionUtilities.toVector(new Object[] {tmpUserName, tmpCanId, tmpConnCount, tmpNumOfStreams, tmpOPCSize, tmpSBSize, tmpKeepRunning});
			try
			{
				detailedCansTableSP.getTableModel().addRow(newRow);
			}
			catch (WrappedException ex3)
			{
				ex3.printStackTrace();
			}

			
		}
	}

	
	////////////////////
	////////////////////
	
	public void actionPerformed(ActionEvent event)
	{
		// The source is compared with each button by identity. Everything below is inside one
		// catch of Throwable, so bad input is printed and the console keeps running.
		Object source = event.getSource();

		
		try
		{
			if ( source == updateIntervalButton )
			{
					// The interval is in seconds; text that is not an integer, such as "5s",
					// throws NumberFormatException, which is caught below, and the facade keeps
					// its previous interval.
					int refreshInterval = Integer.parseInt( refreshIntervalValue.getText() );
					mdFacade.setRefreshInterval(refreshInterval);
			}
			else if ( source == aggregatorStartButton )
			{
				String host = aggregatorHostValue.getText();
				mdFacade.setConsoleHost(host);
				// startAggregator catches its own exceptions, so the button is disabled after any
				// attempt and this button cannot start the aggregator again.
				startAggregator();
				aggregatorStartButton.setEnabled(false);
			}
			else if ( source == monitoredCanUpdateButton )
			{
				String ipAddress = csIPValue.getText();
				String canId = monitoredCanValue.getText();
				// A server must be selected and a CAN id entered; a non-numeric id makes new
				// Integer throw, and the error is caught below.
				if ( (ipAddress.length() > 0) && (canId.length() > 0 ) )
				{
					mdFacade.setMonitoredCan(ipAddress, new Integer(canId) );
				}
			}
			else if ( source == monitoredCanResetButton )
			{
				String ipAddress = csIPValue.getText();
				if ( (ipAddress.length() > 0) )
				{
					// -1 is sent to the facade as the monitored CAN and is also written into the
					// field so the display matches.
					mdFacade.setMonitoredCan(ipAddress, new Integer(-1));
					monitoredCanValue.setText("-1");
				}
			}
			else if ( source == clearDebugMessagesButton )
			{
				// Clears only the local debug text; nothing is sent to the facade.
				debugMessagesPane.getDocument().clear();
			}
			else if ( source == updateDetailIntervalButton )
			{
				int refreshDetailInterval = Integer.parseInt( refreshDetailIntervalValue.getText() );
				mdFacade.setRefreshDetailsInterval(refreshDetailInterval);
			}
			else if ( source == findInconsistenciesButton )
			{
				String ipAddress = csIPValue.getText();
				// This and the following server-scoped buttons act only when csIPValue holds an
				// address, that is after a server row has been selected.
				if ( (ipAddress.length() > 0) )
				{
					mdFacade.findInconsistentCans(ipAddress);
				}
			}
			else if( source == retrieveServerInconsistButton)
			{
				String ipAddress = csIPValue.getText();
				if ( (ipAddress.length() > 0) )
				{
					mdFacade.retrieveServerInconsistencies(ipAddress);
				}				
			}
			else if ( source == clearServerInconsistButton )
			{
				String ipAddress = csIPValue.getText();
				if ( (ipAddress.length() > 0) )
				{
					// Asks the facade to clear the selected server's inconsistencies; the local
					// table changes only when a type-10 update arrives.
					mdFacade.clearServerInconsistencies(ipAddress);
				}
			}
			else if ( source == retrieveDetailedCansButton )
			{
				String ipAddress = csIPValue.getText();
				if ( (ipAddress.length() > 0) )
				{
					// The results return as a type-11 update, which fills the detailed-CANs table
					// through updateDetailedCans.
					mdFacade.retrieveDetailedCans(ipAddress);
				}
			}
			


		}
		catch (Throwable ex)
		{
			ex.printStackTrace();

		}

	}



}
