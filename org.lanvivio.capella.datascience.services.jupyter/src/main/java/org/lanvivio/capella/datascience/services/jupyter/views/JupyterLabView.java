/*
 * Embeds a WebKit browser in an Eclipse view. The browser shows either a configured JupyterLab
 * server or a built-in HTML page, and the view connects that page to workbench state. It installs
 * JavaScript-callable functions that return JSON for S3 path proposals, the selected NetCDF
 * dataset, clipboard snippets and keyword-based assistant replies. These functions answer only
 * while the page is the built-in page or shares an origin with the server URL. Workbench selection
 * events update the shared currentNetcdf/currentVariable pair that every JSON and snippet builder
 * reads, then push the new state into the page. Toolbar and menu actions reuse the same builders,
 * so createPartControl must run before any of them touches fBrowser.
 */
package org.lanvivio.capella.datascience.services.jupyter.views;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.aws.deploy.controller.creds.AWSSharedCredsUtil;
import org.eclipse.aws.deploy.controller.s3.AWSS3BucketsManager;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.S3Object;

public class JupyterLabView extends ViewPart implements ISelectionListener {
    /**
     * The NON-NLS marker tells Eclipse string externalization tooling that this literal is an
     * identifier and not user-facing text.
     */
    public static final String ID = "org.lanvivio.capella.datascience.services.jupyter.views.JupyterLabView"; //$NON-NLS-1$

    /**
     * This can remain null. The preference-opening code therefore falls back to the default
     * Display's active shell.
     */
    @Inject
    Shell shell;

    private Browser fBrowser;
    private Text urlText;
    private Button goButton;
    /**
     * This is the configured server address. It is the page loaded at startup and also the origin
     * reference for isBridgeLocation. The location listener never changes it, so in-page
     * navigation does not move the origin the bridge compares against.
     */
    private String jupyterLabServerUrl;

    // Selection state
    private NetcdfType currentNetcdf;
    /**
     * selectionChanged sets this together with currentNetcdf. It is null when the chosen dataset
     * has no variables. In that case the snippet builders substitute the first variable name or a
     * placeholder.
     */
    private VariableType currentVariable;

    /**
     * Each BrowserFunction is kept here so dispose can release every function installed in the
     * page.
     */
    private List<BrowserFunction> registeredFunctions = new ArrayList<>();

    public String getUrl() {
	return jupyterLabServerUrl;
    }

    /**
     * This is an alias of getUrl and returns the same field.
     */
    public String getJupyterLabServerUrl() {

	return getUrl();
    }

    /**
     * A null argument is ignored. Any other value is stored even before the browser exists, so
     * createPartControl can load it later. Once the browser is live, the method also updates the
     * address field and navigates.
     */
    public void setUrl(String url) {
	if (url == null) {
	    return;
	}

	jupyterLabServerUrl = url;

	if (fBrowser != null && !fBrowser.isDisposed()) {
	    Display display = fBrowser.getDisplay();
	    // SWT widgets may only be touched on their display thread. A call from another thread is
	    // queued with asyncExec instead of navigating directly, which would throw. The equality
	    // check before setText skips a redundant update when the field already shows the URL.
	    if (display.getThread() == Thread.currentThread()) {
		// Update URL field
		if (urlText != null && !urlText.isDisposed() && !url.equals(urlText.getText())) {
		    urlText.setText(url);
		}
		fBrowser.setUrl(url);
	    } else {
		// The queued runnable may run after the view closed, so it checks isDisposed again before
		// touching the browser.
		display.asyncExec(() -> {
		    if (!fBrowser.isDisposed()) {
			// Update URL field
			if (urlText != null && !urlText.isDisposed() && !url.equals(urlText.getText())) {
			    urlText.setText(url);
			}
			fBrowser.setUrl(url);
		    }
		});
	    }
	}
    }

    /**
     * Alias of setUrl, with the same null handling and thread routing.
     */
    public void setJupyterLabServerUrl(String jupyterLabServerUrl) {

	setUrl(jupyterLabServerUrl);
    }

    @Override
    public void createPartControl(Composite parent) {

	// Create the parent layout to host both the URL toolbar and Browser
	GridLayout rootLayout = new GridLayout(1, false);
	// With zero outer margins, the browser reaches the edges of the view. A two-pixel gap
	// separates it from the address bar.
	rootLayout.marginWidth = 0;
	rootLayout.marginHeight = 0;
	rootLayout.verticalSpacing = 2;
	parent.setLayout(rootLayout);

	// Create the URL navigation bar (Address Bar)
	Composite urlBarComposite = new Composite(parent, SWT.NONE);
	// Three columns hold the label, the text field and the Go button, in creation order.
	GridLayout urlBarLayout = new GridLayout(3, false);
	urlBarLayout.marginWidth = 5;
	urlBarLayout.marginHeight = 3;
	urlBarLayout.horizontalSpacing = 5;
	urlBarComposite.setLayout(urlBarLayout);
	// The bar grabs horizontal space but not vertical space, so it keeps its natural height and
	// the browser receives the rest.
	urlBarComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

	Label urlLabel = new Label(urlBarComposite, SWT.NONE);
	urlLabel.setText("URL:");
	urlLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

	urlText = new Text(urlBarComposite, SWT.BORDER | SWT.SINGLE);
	urlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	// This covers setUrl having been called before the widgets existed, when only the field was
	// stored.
	if (jupyterLabServerUrl != null) {
	    urlText.setText(jupyterLabServerUrl);
	}

	// Trigger navigation on Enter key
	urlText.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetDefaultSelected(SelectionEvent e) {
		// On a single-line Text, pressing Enter fires widgetDefaultSelected. The typed value is
		// trimmed and goes through the same setUrl path as the Go button.
		setUrl(urlText.getText().trim());
	    }
	});

	goButton = new Button(urlBarComposite, SWT.PUSH);
	goButton.setText("Go");
	goButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
	goButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		setUrl(urlText.getText().trim());
	    }
	});

	// Create the Browser
	fBrowser = new Browser(parent, SWT.WEBKIT);
	// The browser grabs both directions and fills everything below the address bar.
	fBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

	// Add location listener to track URL changes (e.g. from internal navigation or
	// redirects)
	fBrowser.addLocationListener(new LocationAdapter() {

	    @Override
	    public void changed(LocationEvent event) {
		// This mirrors every navigation, including links clicked inside the page and server
		// redirects, into the address field. It deliberately leaves jupyterLabServerUrl untouched.
		if (urlText != null && !urlText.isDisposed() && (event.location != null)
			&& !event.location.equals(urlText.getText())) {
		    urlText.setText(event.location);
		}
	    }
	});

	// Register native browser functions
	registerBrowserFunctions();

	// Load server URL or show default content
	if ((jupyterLabServerUrl != null) && !jupyterLabServerUrl.isBlank()) {
	    // A configured, non-blank server is loaded directly. Otherwise the built-in page is
	    // rendered through setText, whose empty or about: location is the case isBridgeLocation
	    // accepts.
	    fBrowser.setUrl(jupyterLabServerUrl);
	} else {
	    fBrowser.setText(getContent());
	}

	// Contribute Toolbar & Menu actions using Eclipse UI
	contributeToActionBars(getViewSite());

	// Register selection listener
	getSite().getPage().addSelectionListener(this);
    }

    /**
     * Each BrowserFunction installs a global JavaScript function, named by its second argument,
     * into every page the browser loads. Every function first calls isBridgeLocation and returns
     * null to the page when the current location fails the check. String results reach JavaScript
     * as strings, so the page must parse the JSON ones itself.
     */
    private void registerBrowserFunctions() {
	// 1. Open Eclipse Preferences
	registeredFunctions.add(new BrowserFunction(fBrowser, "openEclipsePreferences") {
	    @Override
	    public Object function(Object[] arguments) {
		// This guard keeps arbitrary pages the browser navigates to from invoking workbench
		// operations.
		if (!isBridgeLocation()) {
		    return null;
		}
		// Opening the modal dialog later, through asyncExec, lets the JavaScript call return at
		// once instead of blocking until the dialog closes.
		Display.getDefault().asyncExec(() -> {
		    Shell s = (shell != null) ? shell : Display.getDefault().getActiveShell();
		    // Open general preferences or let user search for "JupyterLab" or "AI"
		    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(s, null, null, null);
		    if (dialog != null) {
			dialog.open();
		    }
		});
		// This string returns before the dialog has actually opened.
		return "Preferences opened";
	    }
	});

	// 2. S3 Content Assist (Bucket / File proposals)
	registeredFunctions.add(new BrowserFunction(fBrowser, "getS3Proposals") {
	    @Override
	    public Object function(Object[] arguments) {
		if (!isBridgeLocation()) {
		    return null;
		}
		String prefix = (arguments != null && arguments.length > 0 && arguments[0] instanceof String)
			? (String) arguments[0]
			: "s3://";
		return getS3ProposalsJson(prefix);
	    }
	});

	// 3. Get current NetCDF selection info
	registeredFunctions.add(new BrowserFunction(fBrowser, "getSelectedNetcdf") {
	    @Override
	    public Object function(Object[] arguments) {
		if (!isBridgeLocation()) {
		    return null;
		}
		return getSelectedNetcdfJson();
	    }
	});

	// 4. Paste NetCDF resource / code snippet to clipboard or JS context
	registeredFunctions.add(new BrowserFunction(fBrowser, "pasteNetcdfResource") {
	    @Override
	    public Object function(Object[] arguments) {
		if (!isBridgeLocation()) {
		    return null;
		}
		// Missing arguments default to "python". pasteNetcdfResourceToClipboard treats that like
		// any unrecognised format and produces the xarray snippet.
		String format = (arguments != null && arguments.length > 0 && arguments[0] instanceof String)
			? (String) arguments[0]
			: "python";
		return pasteNetcdfResourceToClipboard(format);
	    }
	});

	// 5. Send prompt to AI Converse Agent (org.eclipse.converse)
	registeredFunctions.add(new BrowserFunction(fBrowser, "sendAIPrompt") {
	    @Override
	    public Object function(Object[] arguments) {
		if (!isBridgeLocation()) {
		    return null;
		}
		// Each positional argument is optional. The defaults are an empty prompt, the agent id
		// "default" and an empty context.
		String prompt = (arguments != null && arguments.length > 0 && arguments[0] instanceof String)
			? (String) arguments[0]
			: "";
		String agentId = (arguments != null && arguments.length > 1 && arguments[1] instanceof String)
			? (String) arguments[1]
			: "default";
		String context = (arguments != null && arguments.length > 2 && arguments[2] instanceof String)
			? (String) arguments[2]
			: "";
		return executeAIPrompt(prompt, agentId, context);
	    }
	});

	// 6. Get configured AI Agents
	registeredFunctions.add(new BrowserFunction(fBrowser, "getAIAgents") {
	    @Override
	    public Object function(Object[] arguments) {
		if (!isBridgeLocation()) {
		    return null;
		}
		// This returns the fixed agent list, so its content does not depend on any plugin state.
		return getAIAgentsJson();
	    }
	});

	// 7. Open AI Converse Manager View
	registeredFunctions.add(new BrowserFunction(fBrowser, "openAIManager") {
	    @Override
	    public Object function(Object[] arguments) {
		if (!isBridgeLocation()) {
		    return null;
		}
		// The view is opened on a later event-loop turn, for the same non-blocking reason as the
		// preferences function.
		Display.getDefault().asyncExec(() -> openAIManagerView());
		return "Opened AI Manager";
	    }
	});

	// 8. Configure AI Agent Prompts / Settings
	registeredFunctions.add(new BrowserFunction(fBrowser, "configureAIAgent") {
	    @Override
	    public Object function(Object[] arguments) {
		if (!isBridgeLocation()) {
		    return null;
		}
		// The preferences dialog is deferred so the JavaScript caller gets its string back
		// immediately.
		Display.getDefault().asyncExec(() -> openAIPreferences());
		return "Opened AI Preferences";
	    }
	});
    }

    private boolean isBridgeLocation() {
	if (fBrowser == null || fBrowser.isDisposed()) {
	    return false;
	}
	String location = fBrowser.getUrl();
	if (location == null || location.isEmpty() || location.startsWith("about:")) {
	    // Built-in content loaded through setText
	    return true;
	}
	// If no server is configured, any real web location fails, because nothing defines the allowed
	// origin.
	if (jupyterLabServerUrl == null || jupyterLabServerUrl.isBlank()) {
	    return false;
	}
	return isSameOrigin(location, jupyterLabServerUrl);
    }

    private static boolean isSameOrigin(String first, String second) {
	try {
	    URI a = new URI(first.trim());
	    URI b = new URI(second.trim());
	    return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme()) && a.getHost() != null
		    && a.getHost().equalsIgnoreCase(b.getHost()) && a.getPort() == b.getPort();
	} catch (URISyntaxException e) {
	    return false;
	}
    }

    private String getS3ProposalsJson(String query) {
	List<String> proposals = new ArrayList<>();
	try {
	    // A missing or blank region falls back to US_EAST_1. A non-String value would throw
	    // ClassCastException, which the catch below absorbs.
	    String regionLiteral = (String) AWSSharedCredsUtil.instance.getAwsSharedCreds().get("region");
	    Region region = (regionLiteral != null && !regionLiteral.isBlank()) ? Region.of(regionLiteral) : Region.US_EAST_1;
	    AWSS3BucketsManager s3Manager = new AWSS3BucketsManager(region);

	    String search = (query != null) ? query.trim() : "s3://";
	    if (!search.startsWith("s3://")) {
		search = "s3://" + search;
	    }

	    String path = search.substring("s3://".length()); // strip s3://
	    if (!path.contains("/")) {
		// Propose buckets
		String bucketPrefix = path.toLowerCase();
		List<Bucket> buckets = s3Manager.gettAllBuckets();
		if (buckets != null) {
		    for (Bucket b : buckets) {
			if (b.name().toLowerCase().startsWith(bucketPrefix)) {
			    proposals.add("s3://" + b.name() + "/");
			}
		    }
		}
	    } else {
		// Propose objects inside bucket
		int slash = path.indexOf('/');
		String bucketName = path.substring(0, slash);
		String keyPrefix = path.substring(slash + 1);
		List<S3Object> objects = s3Manager.gettBucketS3Objects(bucketName);
		if (objects != null) {
		    for (S3Object obj : objects) {
			// Key matching is case-sensitive, unlike the bucket matching above.
			if (obj.key().startsWith(keyPrefix)) {
			    proposals.add("s3://" + bucketName + "/" + obj.key());
			}
		    }
		}
	    }
	} catch (Throwable t) {
	    // Fallback demo proposals if S3 cloud services / credentials are unconfigured
	    if (proposals.isEmpty()) {
		// The sample entries appear only when the failure came before any proposal was collected.
		// Proposals gathered before a later failure are returned as they are.
		proposals.add("s3://netcdf-datasets/sample.nc");
		proposals.add("s3://climate-data-store/geospatial.nc");
	    }
	}

	StringBuilder json = new StringBuilder("[");
	for (int i = 0; i < proposals.size(); i++) {
	    if (i > 0) {
		json.append(",");
	    }
	    json.append("\"").append(escapeJson(proposals.get(i))).append("\"");
	}
	json.append("]");
	return json.toString();
    }

    /**
     * Produces a JSON object string with the same seven keys in both branches, so the page can
     * read fields without checking which branch produced them. Dimension lengths are emitted as
     * strings rather than numbers.
     */
    private String getSelectedNetcdfJson() {
	StringBuilder json = new StringBuilder("{");
	if (currentNetcdf != null) {
	    json.append("\"hasSelection\": true,");
	    json.append("\"location\": \"").append(escapeJson(currentNetcdf.getLocation() != null ? currentNetcdf.getLocation() : "")).append("\",");
	    json.append("\"variableName\": \"").append(escapeJson(currentVariable != null && currentVariable.getName() != null ? currentVariable.getName() : "")).append("\",");

	    // Variables list
	    json.append("\"variables\": [");
	    if (currentNetcdf.getVariable() != null) {
		for (int i = 0; i < currentNetcdf.getVariable().size(); i++) {
		    VariableType v = currentNetcdf.getVariable().get(i);
		    if (i > 0) {
			json.append(",");
		    }
		    json.append("\"").append(escapeJson(v.getName() != null ? v.getName() : "")).append("\"");
		}
	    }
	    json.append("],");

	    // Dimensions list
	    json.append("\"dimensions\": [");
	    if (currentNetcdf.getDimension() != null) {
		for (int i = 0; i < currentNetcdf.getDimension().size(); i++) {
		    DimensionType d = currentNetcdf.getDimension().get(i);
		    if (i > 0) {
			json.append(",");
		    }
		    json.append("{\"name\": \"").append(escapeJson(d.getName() != null ? d.getName() : "")).append("\", \"length\": \"").append(escapeJson(d.getLength() != null ? d.getLength() : "")).append("\"}");
		}
	    }
	    json.append("],");

	    // Python Code Snippets
	    String loc = (currentNetcdf.getLocation() != null) ? currentNetcdf.getLocation() : "";
	    // The variable name falls back in order: the selected variable, then the first variable of
	    // the dataset, then the literal "var". For location "t.nc" with variable "tas", the
	    // snippet line is ds = xr.open_dataset('t.nc').
	    String varName = (currentVariable != null && currentVariable.getName() != null) ? currentVariable.getName() : (currentNetcdf.getVariable() != null && !currentNetcdf.getVariable().isEmpty() ? currentNetcdf.getVariable().get(0).getName() : "var");

	    String xarrayCode = "import xarray as xr\n" + "# Open NetCDF dataset\n" + "ds = xr.open_dataset('" + loc + "')\n" + "# Access variable\n" + "data = ds['" + varName + "']\n" + "print(ds)\n" + "data.plot()";

	    String netcdf4Code = "import netCDF4 as nc\n" + "dataset = nc.Dataset('" + loc + "', 'r')\n" + "print(dataset.variables.keys())\n" + "var = dataset.variables['" + varName + "'][:]";

	    // escapeJson turns each newline in the multi-line snippet into \n, so the snippet fits in
	    // one JSON string value.
	    json.append("\"pythonXarraySnippet\": \"").append(escapeJson(xarrayCode)).append("\",");
	    json.append("\"pythonNetcdf4Snippet\": \"").append(escapeJson(netcdf4Code)).append("\"");
	} else {
	    // With no dataset, every key is still present with an empty value.
	    json.append("\"hasSelection\": false,");
	    json.append("\"location\": \"\",");
	    json.append("\"variableName\": \"\",");
	    json.append("\"variables\": [],");
	    json.append("\"dimensions\": [],");
	    json.append("\"pythonXarraySnippet\": \"\",");
	    json.append("\"pythonNetcdf4Snippet\": \"\"");
	}
	json.append("}");
	return json.toString();
    }

    /**
     * Builds text for the requested format and copies it to the system clipboard. Format names are
     * compared case-insensitively. "url" gives the location, "variable" gives the name, "netcdf4"
     * gives a netCDF4 snippet, and anything else gives an xarray snippet. With no dataset
     * selected, it returns "" and copies nothing.
     */
    private String pasteNetcdfResourceToClipboard(String format) {
	String textToCopy = "";
	if (currentNetcdf != null) {
	    String loc = (currentNetcdf.getLocation() != null) ? currentNetcdf.getLocation() : "";
	    // Unlike getSelectedNetcdfJson, this does not try the first variable of the dataset. It
	    // falls straight back to "var".
	    String varName = (currentVariable != null && currentVariable.getName() != null) ? currentVariable.getName() : "var";

	    if ("url".equalsIgnoreCase(format)) {
		textToCopy = loc;
	    } else if ("variable".equalsIgnoreCase(format)) {
		textToCopy = varName;
	    } else if ("netcdf4".equalsIgnoreCase(format)) {
		textToCopy = "import netCDF4 as nc\n" + "ds = nc.Dataset('" + loc + "')\n" + "var = ds.variables['" + varName + "']";
	    } else {
		textToCopy = "import xarray as xr\n" + "ds = xr.open_dataset('" + loc + "')\n" + varName + " = ds['" + varName + "']";
	    }

	    // The lambda may capture only effectively final locals, and textToCopy is reassigned
	    // above, so it is copied here.
	    String finalCopy = textToCopy;
	    // The clipboard is written on a later UI turn, but the text returns to the caller
	    // immediately. The Clipboard is disposed right after setContents to release its native
	    // handle.
	    Display.getDefault().asyncExec(() -> {
		Clipboard clipboard = new Clipboard(Display.getDefault());
		clipboard.setContents(new Object[] { finalCopy }, new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();	
	    });
	}
	return textToCopy;
    }

    /**
     * These three ids match the option values of the agent selector in the built-in page.
     */
    private String getAIAgentsJson() {
	StringBuilder json = new StringBuilder("[");
	json.append("{\"id\": \"netcdf\", \"name\": \"NetCDF & Geoscience Agent\", \"context\": \"Specialized in NetCDF, xarray, OpenDAP, WMS, and climate data analysis.\"},");
	json.append("{\"id\": \"aws\", \"name\": \"AWS S3 Cloud Agent\", \"context\": \"Specialized in AWS S3 object storage, EC2 processing clusters, and cloud workflows.\"},");
	json.append("{\"id\": \"general\", \"name\": \"General Assistant\", \"context\": \"General data analysis and python programming assistance.\"}");
	json.append("]");
	return json.toString();
    }

    /**
     * Attempts a reflective lookup of an optional client registry: the static getInstance, then
     * getClient(agentId). It ignores the result and swallows any failure. The reply itself comes
     * from keyword matching on the lowercased prompt, wrapped as JSON with status "ok" in every
     * case.
     */
    private String executeAIPrompt(String prompt, String agentId, String context) {
	// 1. Look up the AI Converse client if the plugin is present
	try {
	    // Accessed via reflection so the AI Converse plugin stays an optional dependency
	    Class<?> clientRegistryClass = Class.forName("org.eclipse.converse.ai.google.registry.GenAIClientRegistry");
	    Method getInstanceMethod = clientRegistryClass.getMethod("getInstance");
	    Object registryInstance = getInstanceMethod.invoke(null);

	    if (registryInstance != null) {
		Method getClientMethod = clientRegistryClass.getMethod("getClient", String.class);
		// The client is only looked up; the response below is built locally
		getClientMethod.invoke(registryInstance, agentId);
	    }
	} catch (Throwable e) {
	    // Plugin missing or registry unavailable: continue with the local response.
	}

	// 2. Local keyword-based response
	StringBuilder response = new StringBuilder();
	String lower = prompt.toLowerCase();
	// Matching uses substrings, and the S3 branch wins over the plotting branch. "plot my s3 data"
	// gets S3 guidance, and "heatmap" reaches the plotting branch through "map".
	if (lower.contains("s3") || lower.contains("aws") || lower.contains("bucket")) {
	    response.append("### AWS S3 & DataScience Workflow Guidance\n\n");
	    response.append("To stream NetCDF data directly from S3 using **s3fs** and **xarray**:\n\n");
	    response.append("```python\n");
	    response.append("import s3fs\n");
	    response.append("import xarray as xr\n\n");
	    response.append("fs = s3fs.S3FileSystem(anon=False)\n");
	    // Without a selected dataset, a placeholder path is written into the snippet.
	    response.append("s3_path = '").append((currentNetcdf != null && currentNetcdf.getLocation() != null) ? currentNetcdf.getLocation() : "s3://my-bucket/dataset.nc").append("'\n\n");
	    response.append("with fs.open(s3_path, 'rb') as f:\n");
	    response.append("    ds = xr.open_dataset(f, engine='h5netcdf')\n");
	    response.append("    print(ds)\n");
	    response.append("```\n");
	} else if (lower.contains("plot") || lower.contains("visualize") || lower.contains("map")) {
	    response.append("### NetCDF Variable Visualization\n\n");
	    // Without a selected variable, the plotting snippet uses "temperature" as the variable
	    // name.
	    String var = (currentVariable != null && currentVariable.getName() != null) ? currentVariable.getName() : "temperature";
	    response.append("Here is the recommended matplotlib / cartopy visualization:\n\n");
	    response.append("```python\n");
	    response.append("import matplotlib.pyplot as plt\n");
	    response.append("import xarray as xr\n\n");
	    response.append("ds = xr.open_dataset('").append((currentNetcdf != null && currentNetcdf.getLocation() != null) ? currentNetcdf.getLocation() : "dataset.nc").append("')\n");
	    response.append("plt.figure(figsize=(10, 6))\n");
	    response.append("ds['").append(var).append("'].plot(cmap='viridis')\n");
	    response.append("plt.title('NetCDF Variable: ").append(var).append("')\n");
	    response.append("plt.show()\n");
	    response.append("```\n");
	} else {
	    // The fallback reply echoes the prompt and lists the active dataset and variable, if any.
	    response.append("### AI Converse Agent Analysis\n\n");
	    response.append("Analyzed prompt for active context: `").append(prompt).append("`\n\n");
	    if (currentNetcdf != null) {
		response.append("- **Active NetCDF Location**: `").append(currentNetcdf.getLocation()).append("`\n");
		if (currentVariable != null) {
		    response.append("- **Active Variable**: `").append(currentVariable.getName()).append("`\n");
		}
	    }
	    response.append("\n**Suggested Next Step**:\n");
	    response.append("Click **Copy xarray Snippet** or use the code generator to insert dataset operations into your active notebook cell.\n");
	}

	// The Markdown reply is escaped into a single JSON string value.
	StringBuilder json = new StringBuilder("{");
	json.append("\"status\": \"ok\",");
	json.append("\"prompt\": \"").append(escapeJson(prompt)).append("\",");
	json.append("\"agentId\": \"").append(escapeJson(agentId)).append("\",");
	json.append("\"response\": \"").append(escapeJson(response.toString())).append("\"");
	json.append("}");
	return json.toString();
    }

    /**
     * Opens the manager view by id in the active page. It does nothing without an active window or
     * page. Any failure, such as the PartInitException showView throws for an unknown id, is
     * replaced by an information dialog.
     */
    private void openAIManagerView() {
	try {
	    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	    if (window != null && window.getActivePage() != null) {
		window.getActivePage().showView("org.eclipse.converse.ai.google.ui.agent.main.views.MainAgentAIManagerView");
	    }
	} catch (Throwable t) {
	    // If the AI Converse view cannot be shown, display an information message instead
	    MessageDialog.openInformation(shell, "AI Converse Manager", "AI Converse Multi-Agent Framework is initialized.");
	}
    }

    /**
     * Requests the dialog on the specific preference page id. Only when that call returns null
     * does it open the unfiltered preferences dialog.
     */
    private void openAIPreferences() {
	Shell s = (shell != null) ? shell : Display.getDefault().getActiveShell();
	// Programmatically trigger AI Converse preference page
	PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(s, "org.eclipse.converse.ai.google.prefs.GglAIPreferencePage", null, null);
	if (dialog != null) {
	    dialog.open();
	} else {
	    // Fallback to standard Preferences
	    PreferencesUtil.createPreferenceDialogOn(s, null, null, null).open();
	}
    }

    /**
     * Every make* call creates a new Action, so the menu and toolbar hold separate instances with
     * identical behaviour.
     */
    private void contributeToActionBars(IViewSite viewSite) {
	IActionBars bars = viewSite.getActionBars();
	fillLocalPullDown(bars.getMenuManager());
	fillLocalToolBar(bars.getToolBarManager());
    }

    private void fillLocalPullDown(IMenuManager manager) {
	// S3 Actions
	manager.add(makeS3AssistAction());
	manager.add(new Separator());

	// NetCDF Actions
	manager.add(makePasteNetcdfUrlAction());
	manager.add(makePasteNetcdfVariableAction());
	manager.add(makePastePythonSnippetAction());
	manager.add(new Separator());

	// AI Converse Menu
	MenuManager aiMenu = new MenuManager("AI Converse Agent", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_INFO_TSK"), "aiConverseMenu");
	aiMenu.add(makeAskAIAgentAction());
	aiMenu.add(makeOpenAIManagerAction());
	aiMenu.add(makeConfigureAIAction());
	manager.add(aiMenu);
	manager.add(new Separator());

	// Settings & Server URL
	manager.add(makeSetUrlAction());
	manager.add(makePreferencesAction());
    }

    /**
     * The toolbar carries a subset of the pull-down actions.
     */
    private void fillLocalToolBar(IToolBarManager manager) {
	manager.add(makeS3AssistAction());
	manager.add(makePasteNetcdfUrlAction());
	manager.add(makeAskAIAgentAction());
	manager.add(new Separator());
	manager.add(makeSetUrlAction());
    }

    /**
     * Prompts for a prefix, computes proposals and hands them to the page's onS3ProposalsReceived
     * callback, if the page defines one. Here the JSON is spliced into the script as an array
     * literal. The BrowserFunction path returns a string instead.
     */
    private Action makeS3AssistAction() {
	Action action = new Action() {
	    @Override
	    public void run() {
		InputDialog dlg = new InputDialog(shell, "S3 Content Assist", "Enter S3 path or prefix (e.g. s3://bucket/):", "s3://", null);
		if (dlg.open() == Window.OK) {
		    String prefix = dlg.getValue();
		    String proposalsJson = getS3ProposalsJson(prefix);
		    // Execute JS client callback if available
		    fBrowser.execute("if (typeof onS3ProposalsReceived === 'function') { onS3ProposalsReceived(" + proposalsJson + "); }");
		}
	    }
	};
	action.setText("S3 Content Assist");
	action.setToolTipText("Lookup S3 buckets and objects for s3:// completion");
	action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER));
	return action;
    }

    private Action makePasteNetcdfUrlAction() {
	Action action = new Action() {
	    @Override
	    public void run() {
		// Copies on the Java side first, then calls a page-level pasteNetcdfResource with the same
		// format if one exists.
		pasteNetcdfResourceToClipboard("url");
		fBrowser.execute("if (typeof pasteNetcdfResource === 'function') { pasteNetcdfResource('url'); }");
	    }
	};
	action.setText("Paste NetCDF URL");
	action.setToolTipText("Paste active NetCDF URL location into notebook");
	action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
	return action;
    }

    private Action makePasteNetcdfVariableAction() {
	Action action = new Action() {
	    @Override
	    public void run() {
		pasteNetcdfResourceToClipboard("variable");
		fBrowser.execute("if (typeof pasteNetcdfResource === 'function') { pasteNetcdfResource('variable'); }");
	    }
	};
	action.setText("Paste Variable Name");
	action.setToolTipText("Paste selected NetCDF Variable name into notebook");
	action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ELEMENT));
	return action;
    }

    private Action makePastePythonSnippetAction() {
	Action action = new Action() {
	    @Override
	    public void run() {
		pasteNetcdfResourceToClipboard("python");
		fBrowser.execute("if (typeof pasteNetcdfResource === 'function') { pasteNetcdfResource('python'); }");
	    }
	};
	action.setText("Paste Python xarray Snippet");
	action.setToolTipText("Generate and copy Python xarray loader snippet to clipboard");
	action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
	return action;
    }

    private Action makeAskAIAgentAction() {
	Action action = new Action() {
	    @Override
	    public void run() {
		// The agent id is fixed to "netcdf". The active location is passed as context, or "" when
		// nothing is selected.
		InputDialog dlg = new InputDialog(shell, "AI Converse Agent Prompt", "Ask AI Agent about NetCDF / S3 dataset:", "How do I process this NetCDF dataset with xarray and Dask?", null);
		if (dlg.open() == Window.OK) {
		    String prompt = dlg.getValue();
		    // Execute AI and get response
		    String responseJson = executeAIPrompt(prompt, "netcdf", (currentNetcdf != null) ? currentNetcdf.getLocation() : "");
		    // The response JSON becomes an object literal argument to the page callback, which the
		    // typeof check makes optional.
		    fBrowser.execute("if (typeof onAIResponseReceived === 'function') { onAIResponseReceived(" + responseJson + "); }");
		}
	    }
	};
	action.setText("Ask AI Agent");
	action.setToolTipText("Send a prompt to the AI Converse Agent");
	action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
	return action;
    }

    private Action makeOpenAIManagerAction() {
	Action action = new Action() {
	    @Override
	    public void run() {
		openAIManagerView();
	    }
	};
	action.setText("Open AI Converse Manager");
	action.setToolTipText("Open the AI Converse Multi-Agent Manager View");
	return action;
    }

    private Action makeConfigureAIAction() {
	Action action = new Action() {
	    @Override
	    public void run() {
		openAIPreferences();
	    }
	};
	action.setText("Configure AI Agent Prompts...");
	action.setToolTipText("Configure AI Agent prompts, API keys and context parameters");
	return action;
    }

    private Action makeSetUrlAction() {
	Action action = new Action() {
	    @Override
	    public void run() {
		// The dialog is pre-filled with the current server URL, or with a local default address
		// when none is set.
		InputDialog inputDialog = new InputDialog(shell, "Set JupyterLab URL", "Enter JupyterLab server URL:", jupyterLabServerUrl != null ? jupyterLabServerUrl : "http://localhost:8888/lab", null);
		if (inputDialog.open() == Window.OK) {
		    setUrl(inputDialog.getValue().trim());
		}
	    }
	};
	action.setText("Set Server URL");
	action.setToolTipText("Set the JupyterLab server URL");
	action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_DEF_VIEW));
	return action;
    }

    private Action makePreferencesAction() {
	Action action = new Action() {
	    @Override
	    public void run() {
		// Like the preferences bridge function, this falls back to the active shell when injection
		// left shell null.
		Shell s = (shell != null) ? shell : Display.getDefault().getActiveShell();
		PreferencesUtil.createPreferenceDialogOn(s, null, null, null).open();
	    }
	};
	action.setText("Preferences");
	action.setToolTipText("Open Eclipse Preferences");
	action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_SYNCED));
	return action;
    }

    @Override
    public void setFocus() {
	// Focus goes to the browser, not the address field, and only while the widget is alive.
	if (fBrowser != null && !fBrowser.isDisposed()) {
	    fBrowser.setFocus();
	}
    }

    /**
     * Builds the self-contained HTML page shown when no server URL is set. The script is read from
     * JupyterLabView.js, which getResourceAsStream resolves relative to this class's package. A
     * missing or unreadable resource yields an empty script, so the page still renders but its
     * buttons have no handlers. The onclick attributes call the bridge functions registered in
     * registerBrowserFunctions or functions defined in that script.
     */
    public String getContent() {
	String js = null;
	try (InputStream inputStream = getClass().getResourceAsStream("JupyterLabView.js")) {
	    if (inputStream != null) {
		js = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
	    }
	} catch (IOException ignored) {
	}
	if (js == null) {
	    js = "";
	}

	StringBuilder buffer = new StringBuilder();
	buffer.append("<!doctype html>\n");
	buffer.append("<html lang=\"en\">\n");
	buffer.append("<head>\n");
	buffer.append("<meta charset=\"utf-8\">\n");
	buffer.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
	buffer.append("<title>Datascience JupyterLab Integration</title>\n");
	buffer.append("<style>\n");
	// Custom properties on :root define the dark palette that the rules below reference through
	// var().
	buffer.append("  :root { --bg: #1e1e1e; --panel-bg: #252526; --accent: #0e639c; --accent-hover: #1177bb; --text: #cccccc; --text-bright: #ffffff; --border: #3c3c3c; --chip-bg: #2d2d2d; --code-bg: #181818; }\n");
	buffer.append("  * { box-sizing: border-box; margin: 0; padding: 0; }\n");
	buffer.append("  body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif; background: var(--bg); color: var(--text); padding: 16px; font-size: 13px; line-height: 1.5; }\n");
	buffer.append("  .header { display: flex; align-items: center; justify-content: space-between; padding-bottom: 12px; border-bottom: 1px solid var(--border); margin-bottom: 16px; }\n");
	buffer.append("  .header h2 { color: var(--text-bright); font-size: 16px; display: flex; align-items: center; gap: 8px; }\n");
	buffer.append("  .tabs { display: flex; gap: 6px; margin-bottom: 16px; border-bottom: 1px solid var(--border); padding-bottom: 8px; }\n");
	buffer.append("  .tab-btn { background: transparent; color: var(--text); border: 1px solid transparent; padding: 6px 14px; border-radius: 4px; cursor: pointer; font-weight: 500; transition: all 0.2s; }\n");
	buffer.append("  .tab-btn:hover { background: var(--panel-bg); color: var(--text-bright); }\n");
	buffer.append("  .tab-btn.active { background: var(--accent); color: var(--text-bright); }\n");
	buffer.append("  .tab-content { display: none; }\n");
	buffer.append("  .tab-content.active { display: block; }\n");
	buffer.append("  .card { background: var(--panel-bg); border: 1px solid var(--border); border-radius: 6px; padding: 14px; margin-bottom: 14px; }\n");
	buffer.append("  .card h3 { font-size: 13px; color: var(--text-bright); margin-bottom: 10px; text-transform: uppercase; letter-spacing: 0.5px; }\n");
	buffer.append("  .input-row { display: flex; gap: 8px; margin-bottom: 10px; }\n");
	buffer.append("  input[type=\"text\"], textarea, select { flex: 1; background: var(--code-bg); border: 1px solid var(--border); color: var(--text-bright); padding: 8px 10px; border-radius: 4px; font-family: inherit; font-size: 13px; }\n");
	buffer.append("  input[type=\"text\"]:focus, textarea:focus, select:focus { outline: none; border-color: var(--accent); }\n");
	buffer.append("  .btn { background: var(--accent); color: var(--text-bright); border: none; padding: 8px 14px; border-radius: 4px; cursor: pointer; font-weight: 500; transition: background 0.2s; white-space: nowrap; }\n");
	buffer.append("  .btn:hover { background: var(--accent-hover); }\n");
	buffer.append("  .btn-secondary { background: var(--chip-bg); border: 1px solid var(--border); color: var(--text); }\n");
	buffer.append("  .btn-secondary:hover { background: #383838; color: var(--text-bright); }\n");
	buffer.append("  .chip-group { display: flex; flex-wrap: wrap; gap: 6px; margin: 8px 0; }\n");
	buffer.append("  .chip { background: var(--chip-bg); border: 1px solid var(--border); padding: 4px 10px; border-radius: 12px; font-size: 12px; cursor: pointer; transition: all 0.2s; }\n");
	buffer.append("  .chip:hover { border-color: var(--accent); color: var(--text-bright); }\n");
	buffer.append("  pre { background: var(--code-bg); border: 1px solid var(--border); border-radius: 4px; padding: 12px; color: #9cdcfe; font-family: Menlo, Monaco, 'Courier New', monospace; font-size: 12px; overflow-x: auto; white-space: pre-wrap; margin-top: 8px; }\n");
	buffer.append("  .proposal-list { list-style: none; max-height: 180px; overflow-y: auto; border: 1px solid var(--border); border-radius: 4px; background: var(--code-bg); margin-top: 4px; }\n");
	buffer.append("  .proposal-item { padding: 6px 10px; cursor: pointer; border-bottom: 1px solid #2d2d2d; font-family: monospace; font-size: 12px; color: #4ec9b0; }\n");
	buffer.append("  .proposal-item:hover { background: var(--accent); color: #ffffff; }\n");
	buffer.append("  .status-badge { display: inline-block; padding: 2px 8px; border-radius: 10px; font-size: 11px; background: #2e7d32; color: #fff; margin-left: 6px; }\n");
	buffer.append("</style>\n");
	buffer.append("</head>\n");
	buffer.append("<body>\n");
	buffer.append("  <div class=\"header\">\n");
	buffer.append("    <h2><span>🪐</span> JupyterLab Datascience Bridge</h2>\n");
	buffer.append("    <div><button class=\"btn btn-secondary\" onclick=\"openEclipsePreferences();\">Preferences</button></div>\n");
	buffer.append("  </div>\n");
	buffer.append("  <div class=\"tabs\">\n");
	buffer.append("    <button class=\"tab-btn active\" onclick=\"switchTab('tab-s3')\">AWS S3 Assist</button>\n");
	buffer.append("    <button class=\"tab-btn\" onclick=\"switchTab('tab-netcdf')\">NetCDF Inspector</button>\n");
	buffer.append("    <button class=\"tab-btn\" onclick=\"switchTab('tab-ai')\">AI Converse Agent</button>\n");
	buffer.append("  </div>\n");

	// AWS S3 Tab
	buffer.append("  <div id=\"tab-s3\" class=\"tab-content active\">\n");
	buffer.append("    <div class=\"card\">\n");
	buffer.append("      <h3>S3 URI Content Assist</h3>\n");
	buffer.append("      <div class=\"input-row\">\n");
	buffer.append("        <input type=\"text\" id=\"s3Input\" value=\"s3://\" placeholder=\"s3://bucket/path/\" oninput=\"onS3InputChanged(this.value);\">\n");
	buffer.append("        <button class=\"btn\" onclick=\"queryS3Proposals();\">Propose S3</button>\n");
	buffer.append("      </div>\n");
	buffer.append("      <ul id=\"s3ProposalsList\" class=\"proposal-list\"></ul>\n");
	buffer.append("      <div style=\"margin-top: 10px;\">\n");
	buffer.append("        <button class=\"btn btn-secondary\" onclick=\"copyCurrentS3Uri();\">Copy s3:// URI</button>\n");
	buffer.append("        <button class=\"btn\" onclick=\"generateS3LoadScript();\">Generate Python Loader</button>\n");
	buffer.append("      </div>\n");
	buffer.append("    </div>\n");
	buffer.append("  </div>\n");

	// NetCDF Tab
	buffer.append("  <div id=\"tab-netcdf\" class=\"tab-content\">\n");
	buffer.append("    <div class=\"card\">\n");
	buffer.append("      <h3>Active NetCDF Dataset & Variables</h3>\n");
	buffer.append("      <div id=\"netcdfLocationText\" style=\"font-family: monospace; color: #9cdcfe; margin-bottom: 8px;\">No NetCDF selected. Select a .nc or .thredds resource in Eclipse.</div>\n");
	buffer.append("      <div id=\"netcdfVariablesContainer\" class=\"chip-group\"></div>\n");
	buffer.append("      <div style=\"display: flex; gap: 8px; margin: 10px 0;\">\n");
	buffer.append("        <button class=\"btn\" onclick=\"pasteNetcdfResource('xarray');\">Copy xarray Snippet</button>\n");
	buffer.append("        <button class=\"btn btn-secondary\" onclick=\"pasteNetcdfResource('netcdf4');\">Copy NetCDF4 Snippet</button>\n");
	buffer.append("        <button class=\"btn btn-secondary\" onclick=\"pasteNetcdfResource('url');\">Copy URL Location</button>\n");
	buffer.append("      </div>\n");
	buffer.append("      <pre id=\"netcdfSnippetCode\"># Select a NetCDF file or Variable in Eclipse to generate Python code</pre>\n");
	buffer.append("    </div>\n");
	buffer.append("  </div>\n");

	// AI Tab
	buffer.append("  <div id=\"tab-ai\" class=\"tab-content\">\n");
	buffer.append("    <div class=\"card\">\n");
	buffer.append("      <h3>AI Converse Agent Prompt</h3>\n");
	buffer.append("      <div class=\"input-row\">\n");
	buffer.append("        <select id=\"aiAgentSelect\">\n");
	// These option values match the ids returned by getAIAgentsJson.
	buffer.append("          <option value=\"netcdf\">NetCDF & Geoscience Agent</option>\n");
	buffer.append("          <option value=\"aws\">AWS S3 Cloud Agent</option>\n");
	buffer.append("          <option value=\"general\">General Assistant</option>\n");
	buffer.append("        </select>\n");
	buffer.append("        <button class=\"btn btn-secondary\" onclick=\"openAIManager();\">Open Converse Manager</button>\n");
	buffer.append("        <button class=\"btn btn-secondary\" onclick=\"configureAIAgent();\">Config Prompts</button>\n");
	buffer.append("      </div>\n");
	buffer.append("      <div class=\"chip-group\">\n");
	buffer.append("        <span class=\"chip\" onclick=\"setAIPromptText('Analyze this NetCDF dataset variables and recommend plots');\">📊 Analyze Variables</span>\n");
	buffer.append("        <span class=\"chip\" onclick=\"setAIPromptText('Generate high-performance xarray pipeline with Dask chunking');\">⚡ Dask & Xarray</span>\n");
	buffer.append("        <span class=\"chip\" onclick=\"setAIPromptText('Stream S3 NetCDF data using s3fs and plot heatmap');\">☁️ S3 Cloud Stream</span>\n");
	buffer.append("      </div>\n");
	buffer.append("      <textarea id=\"aiPromptInput\" rows=\"3\" placeholder=\"Ask the AI agent about dataset analysis, visualization or cloud processing...\"></textarea>\n");
	buffer.append("      <div style=\"margin-top: 8px; display: flex; justify-content: flex-end;\">\n");
	buffer.append("        <button class=\"btn\" onclick=\"submitAIPrompt();\">Send to AI Agent</button>\n");
	buffer.append("      </div>\n");
	buffer.append("      <pre id=\"aiResponseContainer\" style=\"display: none; margin-top: 10px;\"></pre>\n");
	buffer.append("    </div>\n");
	buffer.append("  </div>\n");

	// The script is placed at the end of the body, so every element it looks up by id already
	// exists when it runs.
	buffer.append("<script>\n");
	buffer.append(js);
	buffer.append("\n</script>\n");
	buffer.append("</body>\n");
	buffer.append("</html>\n");
	return buffer.toString();
    }

    /**
     * Reads only the first element of a non-empty structured selection. A dataset sets the dataset
     * and resets the variable to its first variable. A variable sets the variable, and takes the
     * dataset from its container only when that container is a NetcdfType. An adaptable object can
     * replace the dataset alone. Any other selection changes nothing and sends no notification.
     */
    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
	if ((selection != null) && !selection.isEmpty()) {
	    if (selection instanceof IStructuredSelection structured) {
		Object first = structured.getFirstElement();
		if (first instanceof NetcdfType netcdf) {
		    currentNetcdf = netcdf;
		    // For a dataset whose variables are [tas, pr], the selected variable becomes tas. A
		    // dataset with no variables clears it.
		    currentVariable = (netcdf.getVariable() != null && !netcdf.getVariable().isEmpty()) ? netcdf.getVariable().get(0) : null;
		    notifyJsNetcdfChanged();
		} else if (first instanceof VariableType variable) {
		    currentVariable = variable;
		    // Find parent NetcdfType
		    EObject object = variable.eContainer();
		    if (object instanceof NetcdfType parentNetcdf) {
			currentNetcdf = parentNetcdf;
		    }
		    notifyJsNetcdfChanged();
		} else if (first instanceof IAdaptable adaptable) {
		    // Try to adapt to NetcdfType
		    NetcdfType adapted = adaptable.getAdapter(NetcdfType.class);
		    if (adapted != null) {
			currentNetcdf = adapted;
			notifyJsNetcdfChanged();
		    }
		}
	    }
	}
    }

    /**
     * Pushes the current selection JSON into the page as an object literal. The push happens only
     * while the page passes isBridgeLocation and defines onNetcdfSelectionChanged.
     */
    private void notifyJsNetcdfChanged() {
	if (fBrowser != null && !fBrowser.isDisposed() && isBridgeLocation()) {
	    String json = getSelectedNetcdfJson();
	    fBrowser.execute("if (typeof onNetcdfSelectionChanged === 'function') { onNetcdfSelectionChanged(" + json + "); }");
	}
    }

    /**
     * Backslashes are doubled first, so the backslashes added by the later replacements are not
     * doubled again. For example, a"b\c becomes a\"b\\c. A null input gives "", and characters
     * outside the seven handled ones pass through unchanged.
     */
    private static String escapeJson(String s) {
	if (s == null) {
	    return "";
	}
	return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\b", "\\b").replace("\f", "\\f").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    @Override
    public void dispose() {
	// The listener is removed first, so no selection event reaches a view whose browser is being
	// torn down.
	if (getSite() != null && getSite().getPage() != null) {
	    getSite().getPage().removeSelectionListener(this);
	}
	// Dispose all browser functions
	for (BrowserFunction fn : registeredFunctions) {
	    // Each function is disposed in its own try block, so one failure does not stop the rest
	    // from being released before super.dispose.
	    try {
		fn.dispose();
	    } catch (Exception ignored) {
	    }
	}
	registeredFunctions.clear();
	super.dispose();
    }
}
