package com.prisanex.bookreader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

// Представление выбора цвета: цветовое кольцо, слайдер насыщенности/яркости и кнопка OK в центре.
class ColorWheelView extends View {
	final int hueColors[]; // Массив цветов радуги, который используется для заливки цветового кольца и горизонтального слайдера.
	RectF sliderRect;
	private final RectF ringRect;
	private final int centerRadius;
	private final Paint textPaint;
	private final Paint ringPaint;
	private final Paint centerPaint;
	private final Paint gradientPaint;
	final int radius; // Радиус цветового кольца.
	final int padding; // Отступ цветового кольца от края холста.
	private int okTextColor;
	private boolean okHighlighted;
	private boolean centerPressed;
	private boolean touchInSlider;
	final ReaderActivity activity;
	// Переменные, отвечающие за текущее значение оттенка, насыщенности и яркости.
	float hue;
	private float brightness;
	private float saturation;
	private int selectedColor; // Цвет, выбранный в палитре.
	private final Rect textBounds;
	// Привязка к диалогу выбора цвета.
	ColorPickerBinding binding;
	private float scale;
	boolean isPortrait;

	// Пересчитывает ориентацию и положение слайдера после изменения размеров экрана.
	static void updateOrientation(ColorWheelView view)
	{
		// Sets the same orientation rule as the constructor. Both places must agree, or the
		// measured size and the touch zones will not match.
		view.isPortrait = view.activity.frameWidth < view.activity.frameHeight;
		if (view.isPortrait)
			view.sliderRect = new RectF(-view.radius, view.radius + view.padding, view.radius, view.radius * 3 + view.padding);
		else
			view.sliderRect = new RectF(view.radius + view.padding, -view.radius, view.radius * 3 + view.padding, view.radius);
		// The slider shader is built from sliderRect coordinates, so it has to be rebuilt whenever
		// the rectangle moves.
		view.updateGradient(view.colorAtPosition(view.hueColors, view.hue));
		// The view size depends on orientation, so onMeasure has to run again.
		view.forceLayout();
	}

	// Конструктор.
	ColorWheelView(ReaderActivity context, int color)
	{
		super(context);
		activity = context;

		// Определяем цвета радуги, которые используются внешним цветовым кольцом и слайдером.
		hueColors = new int[]{ 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Заполняем цветовое кольцо радужной заливкой.
		SweepGradient g = new SweepGradient(0.0f, 0.0f, hueColors, null);
		ringPaint.setShader(g);
		ringPaint.setStyle(Paint.Style.STROKE);
		// Объект Paint для градиентной заливки слайдера.
		gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Объект Paint для нарисовки текста, выводимого на центральной кнопке.
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		// Задаем начальный цвет.
		int[] rgb = { Color.red(color), Color.blue(color), Color.green(color) };
		// The alpha is forced opaque, so a transparent input still shows as a solid colour.
		selectedColor = 0xff000000 | color;
		textBounds = new Rect();
		// Из открываемого цвета вычисляем значения оттенка, насыщенности и яркости.
		int minIndex = 0;
		if (rgb[1] < rgb[minIndex]) { minIndex = 1; }
		if (rgb[2] < rgb[minIndex]) { minIndex = 2; }
		brightness = rgb[0];
		if (rgb[1] > brightness) { brightness = rgb[1]; }
		if (rgb[2] > brightness) { brightness = rgb[2]; }
		brightness /= 255.0f;
		if (brightness == 0.0f)
			saturation = 0.0f;
		else
			saturation = 1.0f - (rgb[minIndex] / brightness) / 255.0f;
		// Subtracting the smallest channel leaves it at zero. The hue then depends only on the
		// ratio of the other two channels.
		if (rgb[minIndex] > 0)
		{
			int minValue = rgb[minIndex];
			rgb[0] -= minValue;
			rgb[1] -= minValue;
			rgb[2] -= minValue;
		}
		isPortrait = activity.frameWidth < activity.frameHeight;
		int screenSize = (isPortrait)? activity.frameHeight : activity.frameWidth; // Определяем ширину экрана.
		// Масштабируем интерфейс диалога так, чтобы на маленьких экранах элементы не выходили за границы экрана.
		scale = 1.0f;
		int max = 572;
		// For example, a 480 px screen gives a scale of 480/572 ≈ 0.84.
		if (screenSize < max)
			scale = screenSize / (float) max; // Если экран меньше значения в константе max, принудительно пропорционально уменьшаем размеры диалога.
		else
		{
			// Проверяем, чтобы новый размер не был слишком большим. Пусть он занимает не более 80% ширины экрана.
			float d = activity.getResources().getDisplayMetrics().density * max * 0.8f;
			scale = d / max;
			// For example, density 2 on a 1080 px screen gives d = 915.2. That is above 864 (80%
			// of the screen), so the scale becomes 864/572 ≈ 1.51.
			if (d > screenSize * 0.8f)
				scale = screenSize * 0.8f / max;
			if (scale < 1.1f)
				scale = 1.0f; // Масштаб меньше 1.1 приводим к 1.0.
		}
		// Сохраняем новые размеры.
		padding = (int)(20 * scale);
		radius = (int)(128 * scale);
		centerRadius = (int)(45 * scale);
		if (isPortrait)
			sliderRect = new RectF(-radius, radius + padding, radius, radius * 3 + padding);
		else
			sliderRect = new RectF(radius + padding, -radius, radius * 3 + padding, radius);

		// Вычисляем текущее значение оттенка и заливаем слайдер радужным градиентом.
		switch (minIndex)
		{
			case 0:
				hue = 1.0f + computeRatio(rgb[1], rgb[2]);
				break;
			case 1:
				hue = 2.0f + computeRatio(rgb[2], rgb[0]);
				break;
			case 2:
				hue = computeRatio(rgb[0], rgb[1]);
				break;
		}
		// computeRatio returns a value from 0 to 1, so the sum is 0..3. Dividing by 3 maps the hue
		// onto 0..1, the position range used by colorAtPosition.
		hue /= 3.0f;
		int hueColor = colorAtPosition(hueColors, hue);
		updateGradient(hueColor);
		// Толщина цветового кольца равна радиусу центральной кнопки.
		ringPaint.setStrokeWidth(centerRadius);
		float ringHalfWidth = (radius - ringPaint.getStrokeWidth() * 0.5f);
		ringRect = new RectF(-ringHalfWidth, -ringHalfWidth, ringHalfWidth, ringHalfWidth);
		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setStrokeWidth(5.0f);
		centerPaint.setColor(selectedColor);
	}

	/**
	 * Returns 0 when both values are zero, which avoids a division by zero for grey colours.
	 */
	private float computeRatio(float v1, float v2)
	{
		float sum = v1 + v2;
		return ((sum == 0) ? 0.0f : v2 / sum);
	}
	private int lerpChannel(int sc, int ec, float fT)
	{
		return Math.round((ec - sc) * fT) + sc;
	}

	// Функция имитирует перетекание от одного цвета к другому.
	// colors хранит массив цветов, которыми заливается кольцо.
	// Параметр unit задает положение на шкале цветов, от 0.0 до 1.0.
	private int colorAtPosition(int[] colors, float unit)
	{
		// The bounds checks are required. When unit is 1.0, i + 1 would index past the end of the
		// array.
		if (unit <= 0.0f) return colors[0];
		if (unit >= 1.0f) return colors[colors.length - 1];
		// With 7 colours, unit 0.25 gives p = 1.5. That is halfway between colors[1] and
		// colors[2].
		float p = unit * (colors.length - 1);
		int i = (int)p;
		p -= i;
		// Линейная интерполяция между соседними цветами.
		int c1 = colors[i];
		int c2 = colors[i + 1];
		//noinspection ResourceType
		return Color.rgb(lerpChannel(Color.red(c1), Color.red(c2), p),
			lerpChannel(Color.green(c1), Color.green(c2), p),
			lerpChannel(Color.blue(c1), Color.blue(c2), p));
	}

	final void updateGradient(int hueColor)
	{
		LinearGradient kgradient = new LinearGradient(sliderRect.left, 0, sliderRect.right, 0,
			0xFFFFFFFF, hueColor, Shader.TileMode.CLAMP);
		LinearGradient bgradient = new LinearGradient(0, sliderRect.top, 0, sliderRect.bottom,
			0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
		// The white-to-hue horizontal gradient is multiplied by the white-to-black vertical one.
		// Going down the slider therefore darkens any hue toward black.
		gradientPaint.setShader(new ComposeShader(bgradient, kgradient, PorterDuff.Mode.MULTIPLY));
		// Выбираем, какого цвета будет надпись на кнопке.
		if (Color.red(selectedColor) * 30 + Color.green(selectedColor) * 59 + Color.blue(selectedColor) * 11 > 12700)
			okTextColor = 0xFF000000; // Черный
		else
			okTextColor = 0xFFFFFFFF; // Белый
	}

	@Override protected void onDraw(Canvas canvas)
	{
		// After this, (0,0) is the ring centre, matching ringRect and sliderRect.
		canvas.translate(radius + padding, radius + padding);
		canvas.drawOval(ringRect, ringPaint); // Рисуем цветовое кольцо.
		canvas.drawRect(sliderRect, gradientPaint); // Рисуем градиентный слайдер.
		canvas.drawCircle(0, 0, centerRadius, centerPaint); // Центральная кнопка.
		// Выводим на ней надпись.
		textPaint.setColor(okTextColor);
		textPaint.setTextSize(28.0f * scale);
		textPaint.getTextBounds("OK", 0, 2, textBounds);
		canvas.drawText("OK", -textBounds.right * 0.5f, (textBounds.bottom - textBounds.top) * 0.5f, textPaint);
		if (centerPressed) // Подсветка центральной кнопки.
		{
			// setAlpha changes the paint colour, so the fill colour is restored after the outline
			// is drawn.
			int backupColor = centerPaint.getColor();
			centerPaint.setStyle(Paint.Style.STROKE);
			centerPaint.setAlpha(okHighlighted ? 255 : 128);
			canvas.drawCircle(0, 0, centerRadius + centerPaint.getStrokeWidth(), centerPaint);
			centerPaint.setStyle(Paint.Style.FILL);
			centerPaint.setColor(backupColor);
		}
		// Выводим шестнадцатеричное представление выбранного цвета на слайдере.
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(18.0f * scale);
		String s = ReaderUtils.toHexColor(selectedColor);
		canvas.drawText(s, sliderRect.left + padding / 5, sliderRect.bottom - padding / 3, textPaint);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int pw;
		int ph;
		if (isPortrait)
		{
			pw = radius * 2 + padding * 2;
			// In portrait the slider bottom is at 3r+p below the centre, and the centre is at r+p.
			// That gives 4r+2p, plus a bottom padding.
			ph = radius * 4 + padding * 3;
		}
		else
		{
			pw = radius * 4 + padding * 3;
			ph = radius * 2 + padding * 2;
		}
		setMeasuredDimension(pw, ph);
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		float wdx = event.getX() - (radius + padding); // Координаты клика в системе координат центра холста.
		float wdy = event.getY() - (radius + padding);
		// Флаги, описывающие координаты клика. Нас интересует, попали мы в центр холста или на слайдер.
		boolean isInCenter = (Math.sqrt(wdx * wdx + wdy * wdy) <= centerRadius);
		// The border between ring and slider sits halfway through the padding gap.
		boolean isInSlider = (isPortrait) ? (wdy > radius + padding * 0.5f) : (wdx > radius + padding * 0.5f);
		switch (event.getAction())
		{
			case android.view.MotionEvent.ACTION_DOWN:
				centerPressed = isInCenter;
				touchInSlider = isInSlider;
				if (isInCenter)
				{
					okHighlighted = true; // Будет подсвечено.
					invalidate(); // Запрашиваем перерисовку.
					return true; // Событие обработано нами.
				}
			// A press outside the centre has no break, so it falls through here. The first touch
			// therefore already selects a value.
			case android.view.MotionEvent.ACTION_MOVE:
				if (centerPressed)
				{
					if (okHighlighted == isInCenter)
						return true; // Состояние подсветки не изменилось.
					okHighlighted = isInCenter; // Флаг подсветки.
					invalidate(); // Запрашиваем перерисовку.
					return true;
				}
				else if (touchInSlider) // Изменили насыщенность или яркость.
				{
					float cyStart = radius * 2;
					if (isPortrait)
					{
						// Touches outside the slider still count while the gesture started inside
						// it, so the values are clamped below.
						brightness = 1.0f - (wdy - radius - padding) / cyStart;
						saturation = (wdx + radius) / cyStart;
					}
					else
					{
						brightness = 1.0f - (wdy + radius) / cyStart;
						saturation = (wdx - radius - padding) / cyStart;
					}
					if (brightness < 0.0f) brightness = 0.0f;
					if (brightness > 1.0f) brightness = 1.0f;
					if (saturation < 0.0f) saturation = 0.0f;
					if (saturation > 1.0f) saturation = 1.0f;
				}
				else // Изменили оттенок.
				{
					// atan2 returns -π..π. Dividing by 2π gives -0.5..0.5, and shifting negative
					// values by 1 wraps them into 0..1.
					hue = (float)Math.atan2(wdy, wdx) / 6.283185f;
					if (hue < 0.0)
						hue += 1.0f;
				}
				int selectedHueColor = colorAtPosition(hueColors, hue);
				// Вычисляем выбранный цвет из оттенка, насыщенности и яркости.
				int ir = (int)((Color.red(selectedHueColor) * brightness * saturation / 255.0f +
					brightness * (1.0f - saturation)) * 255.0f);
				int ig = (int)((Color.green(selectedHueColor) * brightness * saturation / 255.0f +
					brightness * (1.0f - saturation)) * 255.0f);
				int ib = (int)((Color.blue(selectedHueColor) * brightness * saturation / 255.0f +
					brightness * (1.0f - saturation)) * 255.0f);
				selectedColor = Color.rgb(ir, ig, ib);
				centerPaint.setColor(selectedColor);
				// Must come after selectedColor is set, because updateGradient picks the OK text
				// colour from it.
				updateGradient(selectedHueColor);
				invalidate(); // Запрашиваем перерисовку.
				return true;
			case android.view.MotionEvent.ACTION_UP:
				if (centerPressed) // Клик в центре считаем подтверждением выбора цвета, что и обрабатываем.
				{
					if (isInCenter)
						performClick();
					centerPressed = false;
					invalidate(); // Запрашиваем перерисовку.
					return true;
				}
				return true;
		}
		return true;
	}

	// Подтверждение выбора: сохраняем выбранный цвет и закрываем диалог.
	@Override public boolean performClick()
	{
		super.performClick();

		ColorPickerBinding picker = binding;
		// binding must be set before any click reaches this method. Colours are compared
		// without alpha.
		int color = picker.preference.activity.settings.colors[picker.preference.activity.settings.nightMode][picker.preference.colorIndex] & 0x00ffffff;

		// The setting is written, and listeners are notified, only when the RGB value actually
		// changed.
		if (color != (selectedColor & 0x00ffffff))
		{
			picker.preference.activity.settings.colors[picker.preference.activity.settings.nightMode][picker.preference.colorIndex] = 0xff000000 | selectedColor;
			picker.preference.activity.settings.colorLoaded[picker.preference.colorIndex] = true;
			picker.preference.callChangeListener(null);

			picker.preference.updateColors();
		}
		picker.dialog.dismiss(); // Закрываем диалог.
		return true;
	}

}
