/*
 * Builds UI components from an array of type keys. getComponents walks the array in order and
 * calls createComponent for each key; createComponent finds that type's view in the app layout and
 * wraps it in the matching component. Types with no case, and DEBUG_UI while the developer menu is
 * off, give null and are left out. Each call builds new instances, so a repeated type gives two
 * components.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.view.View;

import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.ui.ProSettingWheelUI;
import com.motorola.camera.ui.v3.uicomponents.panorama.PanoProgressUIComponent;
import com.motorola.camera.ui.v3.uicomponents.panorama.PanoSavingUIComponent;

import java.util.ArrayList;
import java.util.Collection;

public class UIComponentFactory {

    /**
     * An empty array gives an empty list; the result follows the input order.
     */
    public static Collection<UIComponent> getComponents(AbstractComponent.Type[] uiComponents,
            View appLayout, EventListener eventInformer) {
        Collection<UIComponent> components = new ArrayList<UIComponent>();

        for (AbstractComponent.Type type : uiComponents) {
            UIComponent uiComponent = createComponent(type, appLayout, eventInformer);
            if (uiComponent != null)
                components.add(uiComponent);
        }

        return components;
    }

    /**
     * Returns null for unsupported types and for DEBUG_UI when the developer menu is disabled.
     */
    private static UIComponent createComponent(AbstractComponent.Type type, View appLayout,
            EventListener eventInformer) {
        UIComponent uiComponent = null;

        switch (type) {
            case CAMERA_SWITCH:
                // findViewById returns null when the id is missing from appLayout, and that null
                // is what the component receives.
                View ffSwitchView = appLayout.findViewById(R.id.btn_ff_switch);
                uiComponent = new CameraSwitch(ffSwitchView, eventInformer);
                break;

            case SHUTTER_BUTTON:
                View shutterViewHolder = appLayout.findViewById(R.id.shutter_view);
                uiComponent = new ShutterButton2D(shutterViewHolder, eventInformer);
                break;

            case CAMERA_VIEW:
                View cameraViewHolder = appLayout.findViewById(R.id.preview_surface);
                uiComponent = new GlCameraPreviewComponent(cameraViewHolder, eventInformer);
                break;

            case DIALOG_POPUP:
                View dialogPopupViewHolder = appLayout.findViewById(R.id.main);
                uiComponent = new DialogPopup(dialogPopupViewHolder, eventInformer);
                break;

            case MEDIA_CONTROL:
                // Built with a null view; this component only reacts to notifications and camera
                // states.
                uiComponent = new MediaControlComponent(null, eventInformer);
                break;

            case PANO_CAPTURE:
                View panoControlsViewHolder = appLayout
                        .findViewById(R.id.panorama_controls_stub);
                uiComponent = new PanoProgressUIComponent(panoControlsViewHolder, eventInformer);
                break;

            case PANO_SAVING:
                View panoSavingViewHolder = appLayout
                        .findViewById(R.id.panorama_saving_layout_stub);
                uiComponent = new PanoSavingUIComponent(panoSavingViewHolder, eventInformer);
                break;

            case TOAST:
                uiComponent = new ToastUIComponent(appLayout.findViewById(R.id.toast),
                        eventInformer);
                break;

            case DEBUG_UI:
                // With the menu disabled no DebugUi is created at all.
                if (DeveloperMenu.isMenuEnabled()) {
                    View developerMenuViewHolder = appLayout
                            .findViewById(R.id.developer_menu_stub);
                    uiComponent = new DebugUi(developerMenuViewHolder, eventInformer);
                }
                break;

            case INACTIVITY:
                // Also built with a null view, since it only drives a timer from states and
                // notifications.
                uiComponent = new InactivityComponent(null, eventInformer);
                break;

            case SETTING_PRO_WHEEL:
                View stubSettingProWheelView = appLayout
                        .findViewById(R.id.setting_pro_wheel_stub);
                uiComponent = new ProSettingWheelUI(stubSettingProWheelView, eventInformer);
                break;

            case MOD_SPLASH:
                uiComponent = new ModSplash(appLayout.findViewById(R.id.mod_splash), eventInformer);
                break;
            // Any other type creates nothing and the caller drops the null.
            default:
                break;
        }

        return uiComponent;
    }

}
