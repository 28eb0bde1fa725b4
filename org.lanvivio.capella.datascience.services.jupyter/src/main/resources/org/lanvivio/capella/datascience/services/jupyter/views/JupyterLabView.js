// The script of JupyterLabView's built-in page. The view installs the Java functions
// openEclipsePreferences, getS3Proposals, getSelectedNetcdf, pasteNetcdfResource, sendAIPrompt,
// getAIAgents, openAIManager and configureAIAgent, and calls onNetcdfSelectionChanged,
// onS3ProposalsReceived and onAIResponseReceived defined here.

function switchTab(id) {
	var tabs = document.querySelectorAll('.tab-content');
	var buttons = document.querySelectorAll('.tab-btn');
	for (var i = 0; i < tabs.length; i++) {
		tabs[i].classList.toggle('active', tabs[i].id === id);
		buttons[i].classList.toggle('active', tabs[i].id === id);
	}
}

// The Java functions answer with JSON text, the view's own calls hand over the value itself.
function parseJson(value) {
	return typeof value === 'string' ? JSON.parse(value) : value;
}

function copyText(text) {
	var area = document.createElement('textarea');
	area.value = text;
	document.body.appendChild(area);
	area.select();
	document.execCommand('copy');
	document.body.removeChild(area);
}

// S3 assist: proposals follow what is typed; a chosen bucket or folder is proposed further.
function onS3InputChanged(value) {
	queryS3Proposals();
}

function queryS3Proposals() {
	onS3ProposalsReceived(getS3Proposals(document.getElementById('s3Input').value));
}

function onS3ProposalsReceived(proposals) {
	var list = document.getElementById('s3ProposalsList');
	list.innerHTML = '';
	parseJson(proposals).forEach(function (uri) {
		var item = document.createElement('li');
		item.className = 'proposal-item';
		item.textContent = uri;
		item.onclick = function () {
			document.getElementById('s3Input').value = uri;
			queryS3Proposals();
		};
		list.appendChild(item);
	});
}

function copyCurrentS3Uri() {
	copyText(document.getElementById('s3Input').value);
}

function generateS3LoadScript() {
	var code = document.getElementById('s3LoaderCode');
	if (!code) {
		code = document.createElement('pre');
		code.id = 's3LoaderCode';
		document.getElementById('s3ProposalsList').parentNode.appendChild(code);
	}
	code.textContent = "import s3fs\nimport xarray as xr\n\nfs = s3fs.S3FileSystem(anon=False)\n"
		+ "with fs.open('" + document.getElementById('s3Input').value + "', 'rb') as f:\n"
		+ "    ds = xr.open_dataset(f, engine='h5netcdf')\n    print(ds)";
	copyText(code.textContent);
}

// NetCDF inspector: the dataset or variable selected in the workbench.
function onNetcdfSelectionChanged(info) {
	info = parseJson(info);
	document.getElementById('netcdfLocationText').textContent = info.hasSelection
		? info.location + (info.variableName ? ' : ' + info.variableName : '')
		: 'No NetCDF selected. Select a .nc or .thredds resource in Eclipse.';
	var chips = document.getElementById('netcdfVariablesContainer');
	chips.innerHTML = '';
	info.variables.forEach(function (name) {
		var chip = document.createElement('span');
		chip.className = 'chip';
		chip.textContent = name;
		chips.appendChild(chip);
	});
	info.dimensions.forEach(function (dimension) {
		var chip = document.createElement('span');
		chip.className = 'chip';
		chip.textContent = dimension.name + ' = ' + dimension.length;
		chips.appendChild(chip);
	});
	document.getElementById('netcdfSnippetCode').textContent = info.hasSelection
		? info.pythonXarraySnippet + '\n\n' + info.pythonNetcdf4Snippet
		: '# Select a NetCDF file or Variable in Eclipse to generate Python code';
}

// AI agent prompt.
function setAIPromptText(text) {
	document.getElementById('aiPromptInput').value = text;
}

function submitAIPrompt() {
	onAIResponseReceived(sendAIPrompt(document.getElementById('aiPromptInput').value,
		document.getElementById('aiAgentSelect').value, document.getElementById('netcdfLocationText').textContent));
}

function onAIResponseReceived(answer) {
	var container = document.getElementById('aiResponseContainer');
	container.textContent = parseJson(answer).response;
	container.style.display = 'block';
}

// The agents and the selection as the view has them when the page opens, once the view's functions
// are in the page.
function initPage() {
	if (typeof getAIAgents !== 'function') {
		setTimeout(initPage, 50);
		return;
	}
	var agentSelect = document.getElementById('aiAgentSelect');
	agentSelect.innerHTML = '';
	parseJson(getAIAgents()).forEach(function (agent) {
		var option = document.createElement('option');
		option.value = agent.id;
		option.textContent = agent.name;
		option.title = agent.context;
		agentSelect.appendChild(option);
	});
	onNetcdfSelectionChanged(getSelectedNetcdf());
}
initPage();
