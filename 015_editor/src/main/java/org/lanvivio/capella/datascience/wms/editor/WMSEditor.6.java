package org.lanvivio.capella.datascience.wms.editor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import net.opengis.wms.CapabilityType;
import net.opengis.wms.LayerType;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.logging.impl.ILogger;
import org.lanvivio.capella.datascience.logging.impl.Logger;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.ui.handlers.wms.ILayerTypeProvider;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSImageMerger;
import org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler;
import org.lanvivio.capella.datascience.services.wms.WMSRequestHandler;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.wms.editor.outline.WMSEditorContentOutlinePage;

public class WMSEditor extends EditorPart implements ILayerTypeProvider, ISelectionProvider, ITabbedPropertySheetPageContributor {

	private ILogger logger = Logger.getLogger(WMSEditor.class);

	private ImageVisualizationConfig imageVisualizationConfig;
	private File editorFile;
	private ScrolledComposite sc;

	private Label imgLabel;
	
	private int pendingTranslateDx = 0;
	private int pendingTranslateDy = 0;
	private final java.util.concurrent.atomic.AtomicLong renderSequence = new java.util.concurrent.atomic.AtomicLong(0L);

	/**
	 * This list is read from pool threads during rendering. Copy-on-write iteration works on a
	 * snapshot, so concurrent edits cannot break it.
	 */
	private List<WMSGeometryQuery> geometryQueries = new CopyOnWriteArrayList<>();

	// Custom fixed thread pool for parallel HTTP WMS GetMap fetching
	private java.util.concurrent.ExecutorService httpExecutor = java.util.concurrent.Executors.newFixedThreadPool(6);
	
	private boolean isUpdatingLayout = false;

	private WMSEditorContentOutlinePage outlinePage;

	// ------------------------------------------------------------------------
	// Utility methods
	// ------------------------------------------------------------------------

	public String findWmsUrl(CapabilityType capability, LayerType layer) {
		String url = WMSConfigHelper.resolveWmsUrlFromLayerOrCapability(capability, layer);
		if (url != null && !url.isBlank()) {
			return url;
		}
		// Fallback to config wmsUrl
		if (imageVisualizationConfig != null && imageVisualizationConfig.getWmsUrl() != null && !imageVisualizationConfig.getWmsUrl().isBlank()) {
			return imageVisualizationConfig.getWmsUrl();
		}
		// Unlike the item-based overload, this one returns an empty string rather than null when
		// nothing resolves.
		return "";
	}

	/**
	 * Lookup order: the item's own URL, the config URL, the item's capability or layer, then the
	 * config's capability or layer. URLs resolved in the last two steps are written back into the
	 * item and/or the config, so later calls stop at the first two steps. Returns null when
	 * nothing resolves.
	 */
	public String findWmsUrl(LayerSelectionItem item) {
		// 1. Item level property
		if (item != null && item.getWmsUrl() != null && !item.getWmsUrl().isBlank()) {
			return item.getWmsUrl();
		}
		// 2. Config-level custom URL
		if (imageVisualizationConfig != null && imageVisualizationConfig.getWmsUrl() != null && !imageVisualizationConfig.getWmsUrl().isBlank()) {
			return imageVisualizationConfig.getWmsUrl();
		}
		// 3. Try resolving from item.getCapability() and item.getLayer()
		if (item != null) {
			String url = WMSConfigHelper.resolveWmsUrlFromLayerOrCapability(item.getCapability(), item.getLayer());
			if (url != null && !url.isBlank()) {
				item.setWmsUrl(url);
				if (imageVisualizationConfig != null && (imageVisualizationConfig.getWmsUrl() == null || imageVisualizationConfig.getWmsUrl().isBlank())) {
					imageVisualizationConfig.setWmsUrl(url);
				}
				return url;
			}
		}
		// 4. Fallback to config level
		if (imageVisualizationConfig != null) {
			String url = WMSConfigHelper.resolveWmsUrlFromLayerOrCapability(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType());
			if (url != null && !url.isBlank()) {
				imageVisualizationConfig.setWmsUrl(url);
				return url;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------
	// Core Rendering Logic (Parallel Fetching)
	// ------------------------------------------------------------------------

	public void buildImage() {
		if (imgLabel == null || imgLabel.isDisposed()) return;
		Display display = imgLabel.getDisplay();
		if (display == null || display.isDisposed()) return;

		// The id is taken before any async work starts. Each later call bumps the counter, so UI
		// callbacks from an older render see a mismatch and drop their result instead of
		// overwriting a newer image.
		final long renderId = renderSequence.incrementAndGet();

		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (imageVisualizationConfig == null) {
					logger.warn("buildImage: imageVisualizationConfig is null");
					return;
				}

				List<LayerSelectionItem> items = imageVisualizationConfig.getLayerSelectionItems();
				logger.info("buildImage: starting render for config '" + imageVisualizationConfig.getName() + "' with " + (items != null ? items.size() : 0) + " total layer items");
				
				// Auto-migrate/fallback if needed
				if (items == null || items.isEmpty()) {
					// With no layer items, the config's single capability/layer pair is turned
					// into one visible item. The item is added to the config permanently, not just
					// for this render.
					if (imageVisualizationConfig.getCapabilityType() == null || imageVisualizationConfig.getLayerType() == null) {
						logger.warn("buildImage: no layer items and capabilityType/layerType is null");
						return;
					}
					LayerSelectionItem newItem = WmsconfigFactory.eINSTANCE.createLayerSelectionItem();
					newItem.setCapability(imageVisualizationConfig.getCapabilityType());
					newItem.setLayer(imageVisualizationConfig.getLayerType());
					newItem.setLayerName(imageVisualizationConfig.getLayerType().getName());
					newItem.setLayerTitle(imageVisualizationConfig.getLayerType().getTitle());
					newItem.setVisible(true);
					imageVisualizationConfig.getLayerSelectionItems().add(newItem);
					items = imageVisualizationConfig.getLayerSelectionItems();
				}

				List<LayerSelectionItem> visibleItems = items.stream()
						.filter(LayerSelectionItem::isVisible)
						.collect(Collectors.toList());

				logger.info("buildImage: " + visibleItems.size() + " visible layer items out of " + items.size());

				// With every layer hidden, the label is cleared and no request is sent.
				if (visibleItems.isEmpty()) {
					imgLabel.setImage(null);
					return;
				}

				double minx, miny, maxx, maxy;
				String crs;

				float scale = imageVisualizationConfig.getScale();
				crs = imageVisualizationConfig.getCrs();
				// Without a configured CRS, the first CRS of the first visible layer is used, else
				// EPSG:4326. The choice is written back to the config.
				if (crs == null || crs.isEmpty()) {
					LayerType lt = visibleItems.get(0).getLayer();
					if (lt != null && lt.getCRS() != null && !lt.getCRS().isEmpty()) {
						crs = lt.getCRS().get(0);
					} else {
						crs = "EPSG:4326";
					}
					imageVisualizationConfig.setCrs(crs);
				}

				// Compute BBOX
				double[] bbox = computeCurrentBBOX();
				minx = bbox[0];
				miny = bbox[1];
				maxx = bbox[2];
				maxy = bbox[3];

				String bboxStr;
				if (OGCWMSRequestHandler.isLatLonAxisOrder(crs)) {
					// Axis-order CRSs take the BBOX as lat,lon, so the y values come first. With
					// minx=10, miny=40, maxx=20, maxy=50 the string is
					// "40.000000,10.000000,50.000000,20.000000". Locale.US keeps a dot as the
					// decimal separator.
					bboxStr = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", miny, minx, maxy, maxx);
				} else {
					bboxStr = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", minx, miny, maxx, maxy);
				}

				// The request size is the viewport size times the scale, with a floor of 100 px.
				// An 800x600 viewport at scale 0.5 gives 400x300; at scale 0.1 both sides become
				// 100.
				int width = Math.max(100, (int) (sc.getBounds().width * scale));
				int height = Math.max(100, (int) (sc.getBounds().height * scale));

				logger.info("buildImage: rendering BBOX=" + bboxStr + ", CRS=" + crs + ", Size=" + width + "x" + height + ", Scale=" + scale);
				logger.info(WMSConfigHelper.getInfos(imageVisualizationConfig));

				String finalCrs = crs;
				int finalWidth = width;
				int finalHeight = height;
				double[] finalBbox = bbox;

				// Sort layers by drawing order: background layers first, then others (reversed)
				List<LayerSelectionItem> sortedItems = new ArrayList<>(visibleItems);
				// Reversing first and then sorting by the background flag puts background items
				// ahead of the others. List.sort is stable, so each group keeps the reversed
				// config order. The futures and the fetched images follow this order, and it
				// becomes the stacking order passed to the merger.
				java.util.Collections.reverse(sortedItems);
				sortedItems.sort((a, b) -> Boolean.compare(b.isBackground(), a.isBackground()));

				// Fetch parallel asynchronous tasks
				List<CompletableFuture<ImageData>> futures = sortedItems.stream()
						.map(item -> {
							java.util.function.Supplier<ImageData> supplier = () -> {
								try {
									String url = findWmsUrl(item);
									logger.info("buildImage: layer item '" + item.getLayerName() + "' resolved WMS URL: " + url);
									if (url == null || url.isBlank()) {
										logger.error("No WMS service URL available for layer " + item.getLayerName());
										return null;
									}

									// Items without a nature are treated as plain OGC WMS.
									String nature = item.getNature() != null ? item.getNature() : "ogc_wms";
									String styleName = "";
									// A blank style, or the literal "null" or "default" (any
									// case), means no style. The config-level style is used only
									// for items that are neither ogc_wms nor background.
									if (item.getStyleName() != null && !item.getStyleName().isBlank() && !item.getStyleName().equalsIgnoreCase("null") && !item.getStyleName().equalsIgnoreCase("default")) {
										styleName = item.getStyleName();
									} else if (imageVisualizationConfig.getStyleType() != null && !imageVisualizationConfig.getStyleType().eIsProxy() && imageVisualizationConfig.getStyleType().getName() != null && !imageVisualizationConfig.getStyleType().getName().equalsIgnoreCase("null") && !imageVisualizationConfig.getStyleType().getName().equalsIgnoreCase("default") && !"ogc_wms".equalsIgnoreCase(nature) && !item.isBackground()) {
										styleName = imageVisualizationConfig.getStyleType().getName();
									}

									ImageData data = null;

									// 1. If WKT/Netcdf Rasterizing is requested
									if ("wkt_wms".equalsIgnoreCase(nature)) {
										List<GeometryQueryItem> queriesToRender = new ArrayList<>();
										if (imageVisualizationConfig.getGeometryQueries() != null && !imageVisualizationConfig.getGeometryQueries().isEmpty()) {
											queriesToRender.addAll(imageVisualizationConfig.getGeometryQueries());
										} else if (geometryQueries != null && !geometryQueries.isEmpty()) {
											for (WMSGeometryQuery q : geometryQueries) {
												queriesToRender.add(q.toGeometryQueryItem(WmsconfigFactory.eINSTANCE));
											}
										} else {
											try {
												java.util.List<GeometryQueryItem> extracted = org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService.getInstance().extractGeometries(item, editorFile);
												if (extracted != null && !extracted.isEmpty()) {
													queriesToRender.addAll(extracted);
												}
											} catch (Throwable e) {}
										}
										if (!queriesToRender.isEmpty()) {
											// The rasterizer always receives minx,miny,maxx,maxy,
											// regardless of the CRS axis order used for the string
											// BBOX.
											java.awt.image.BufferedImage bImg = org.lanvivio.capella.datascience.thredds.server.deploy.wms.NetcdfGeometryRasterizer.renderGeometriesToImage(queriesToRender, finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3], finalWidth, finalHeight);
											data = WMSImageMerger.convertToSWTImageData(bImg);
										}
										// fallback to OGC WMS if no geometry or rasterizing failed/returned empty
										if (data == null) {
											String ver = item.getVersion() != null ? item.getVersion() : "1.3.0";
											String fmt = item.getFormat() != null ? item.getFormat() : "image/png";
											org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler ogcHandler = new org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler(url, ver);
											data = ogcHandler.fetchBackgroundLayer(
													item.getLayerName() != null ? item.getLayerName() : "",
													styleName, finalCrs, finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3], finalWidth, finalHeight, fmt, true, null);
										}
									}
									else if (!"ogc_wms".equalsIgnoreCase(nature) && !item.isBackground()) {
										CapabilityType capability = item.getCapability();
										LayerType layerType = item.getLayer();
										WMSRequestHandler wmsRequestHandler = new WMSRequestHandler(url);

										java.util.Map<String, String> overrides = new java.util.HashMap<>();
										overrides.put("BBOX", bboxStr);
										overrides.put("WIDTH", "" + finalWidth);
										overrides.put("HEIGHT", "" + finalHeight);
										overrides.put("STYLES", styleName);
										overrides.put("CRS", finalCrs);
										overrides.put("TRANSPARENT", "TRUE");
										overrides.put("FORMAT", "image/png");
										if (item.getLayerName() != null && !item.getLayerName().isBlank()) {
											overrides.put("LAYERS", item.getLayerName());
										}
										try {
											// Any failure here, including Errors, falls back to a
											// plain GetMap at version 1.3.0 in PNG, so a layer
											// still renders when capability-based request building
											// fails.
											data = wmsRequestHandler.getMapData(capability, layerType, overrides);
										} catch (Throwable err) {
											logger.warn("getMapData call failed (" + err.getMessage() + "), using direct HTTP fallback for layer '" + item.getLayerName() + "'");
											org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler ogcFallback = new org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler(url, "1.3.0");
											data = ogcFallback.fetchBackgroundLayer(
													item.getLayerName() != null ? item.getLayerName() : "",
													styleName, finalCrs, finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3], finalWidth, finalHeight, "image/png", true, null);
										}
									} else {
										// Direct HTTP + Standard WMS
										String ver = item.getVersion() != null ? item.getVersion() : "1.3.0";
										String fmt = item.getFormat() != null ? item.getFormat() : "image/png";
										org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler ogcHandler = new org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler(url, ver);

										// Parameter Dimensions TIME and ELEVATION
										java.util.Map<String, String> extraParams = new java.util.HashMap<>();
										if (item.getTime() != null && !item.getTime().isBlank()) {
											extraParams.put("TIME", item.getTime());
										}
										if (item.getElevation() != null && !item.getElevation().isBlank()) {
											extraParams.put("ELEVATION", item.getElevation());
										}
										// Parse Custom Params
										if (item.getCustomParams() != null && !item.getCustomParams().isBlank()) {
											// The string is split as "key=value&key=value". A pair
											// without '=' is ignored, and a value may itself
											// contain '='. These entries are added after TIME and
											// ELEVATION, so a custom TIME replaces the item's
											// time.
											String[] pairs = item.getCustomParams().split("&");
											for (String pair : pairs) {
												String[] kv = pair.split("=", 2);
												if (kv.length == 2) {
													extraParams.put(kv[0].trim(), kv[1].trim());
												}
											}
										}

										data = ogcHandler.fetchBackgroundLayer(
												item.getLayerName() != null ? item.getLayerName() : "",
												styleName,
												finalCrs, finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3],
												finalWidth, finalHeight, fmt, true, extraParams);
									}
									return applyTransparency(data, getLayerTransparency(item));
								} catch (Exception ex) {
									logger.error("Failed to fetch WMS map data for layer '" + item.getLayerName() + "': " + ex.getMessage());
									return null;
								}
							};
							// The timeout clock starts when the task is queued, not when a pool
							// thread picks it up. With six threads, a seventh layer's queue time
							// counts against its ten seconds. Timeouts and errors become null, so
							// allOf always completes normally and join below never throws.
							return CompletableFuture.supplyAsync(supplier, httpExecutor)
									.orTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
									.exceptionally(ex -> {
										logger.error("Timeout/exception for layer '" + item.getLayerName() + "': " + ex.getMessage());
										return null;
									});
						})
						.collect(Collectors.toList());

				// Combine all futures
				CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
						.thenAccept(v -> {
							List<ImageData> fetchedData = futures.stream()
									.map(CompletableFuture::join)
									.filter(data -> data != null && data.width > 0 && data.height > 0)
									.collect(Collectors.toList());

							logger.info("buildImage: all layer futures finished. Fetched " + fetchedData.size() + " valid ImageData object(s) out of " + visibleItems.size() + " requested layer(s).");

							if (fetchedData.isEmpty()) {
								logger.warn("buildImage: fetchedData is empty! No images to display.");
								// When nothing arrived, the previous image stays on the label;
								// only the pending pan offsets are reset.
								display.asyncExec(() -> {
									if (imgLabel != null && !imgLabel.isDisposed()) {
										if (renderId != renderSequence.get()) return;
										pendingTranslateDx = 0;
										pendingTranslateDy = 0;
										imgLabel.redraw();
									}
								});
								return;
							}

							// Compose images
							display.asyncExec(() -> {
								if (imgLabel == null || imgLabel.isDisposed()) return;
									if (renderId != renderSequence.get()) {
										logger.info("buildImage: discarding outdated render #" + renderId + " (current is #" + renderSequence.get() + ")");
										return;
									}
								try {
									List<Image> fetchedImages = fetchedData.stream()
											.map(data -> new Image(display, data))
											.collect(Collectors.toList());
									
									Image finalMergedImage;
									// A single image is shown as-is and must not be disposed here.
									// With several images, the merged result replaces them and
									// they are disposed.
									if (fetchedImages.size() == 1) {
										finalMergedImage = fetchedImages.get(0);
									} else {
										finalMergedImage = WMSImageMerger.mergeImages(display, fetchedImages, true);
										// Dispose individual layers since we have a merged image now
										for (Image img : fetchedImages) {
											if (img != null && !img.isDisposed()) {
												img.dispose();
											}
										}
									}
									
									if (finalMergedImage != null) {
										// The flag is raised while the label and scroller are
										// resized. The finally block clears it even if layout
										// throws.
										isUpdatingLayout = true;
										try {
											// Set final composed image on the UI Label
											pendingTranslateDx = 0;
											pendingTranslateDy = 0;
											// The old image is disposed only after the label holds
											// the new one, so the label never refers to a disposed
											// image.
											Image oldImg = imgLabel.getImage();
											imgLabel.setImage(finalMergedImage);
											if (oldImg != null && !oldImg.isDisposed()) {
												oldImg.dispose();
											}
											// Force parent layouts to measure new bounds
											org.eclipse.swt.graphics.Rectangle imgBounds = finalMergedImage.getBounds();
											// The label and the scroller's minimum size follow the
											// image bounds, so a scaled image larger than the
											// viewport becomes scrollable.
											imgLabel.setSize(imgBounds.width, imgBounds.height);
											sc.setMinSize(imgBounds.width, imgBounds.height);
											imgLabel.getParent().layout(true, true);
											sc.layout(true, true);
											imgLabel.redraw();
											imgLabel.update();
											if (outlinePage != null && outlinePage.getControl() != null && !outlinePage.getControl().isDisposed()) {
												outlinePage.refresh();
											}
											logger.info("buildImage: successfully set final merged image (" + imgBounds.width + "x" + imgBounds.height + ") on imgLabel and updated layouts.");
										} finally {
											isUpdatingLayout = false;
										}
									} else {
										logger.warn("buildImage: finalMergedImage is null after composition!");
									}
								} catch (Exception ex) {
									logger.error("Error displaying merged WMS image: " + ex.getMessage());
								}
							});
						});
			}
		});
	}

	// ------------------------------------------------------------------------
	// Transparency utility
	// ------------------------------------------------------------------------

	private ImageData applyTransparency(ImageData data, int transparencyPercent) {
		// Zero or negative percent returns the data untouched. Otherwise the alpha channel of the
		// passed data is changed in place.
		if (data == null || transparencyPercent <= 0) {
			return data;
		}
		// The percentage is clamped to 0..100 and inverted. For 30%, factor = 0.7 and an alpha of
		// 200 becomes 140; anything over 100% gives a factor of 0.
		float factor = (100 - Math.min(100, Math.max(0, transparencyPercent))) / 100.0f;
		int width = data.width;
		int height = data.height;

		if (data.alphaData != null) {
			for (int i = 0; i < data.alphaData.length; i++) {
				int oldAlpha = data.alphaData[i] & 0xFF;
				data.alphaData[i] = (byte) Math.round(oldAlpha * factor);
			}
		} else {
			// Without an alpha channel, a uniform one is created, for example 255 * 0.7 rounded to
			// 179 for every pixel.
			data.alphaData = new byte[width * height];
			byte aByte = (byte) Math.round(255 * factor);
			java.util.Arrays.fill(data.alphaData, aByte);
		}
		return data;
	}

}
